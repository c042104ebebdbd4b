package weltavo.social;

import weltavo.security.Crypt;

import java.security.KeyPair;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A profile: my own (with my key pair, kept in profile.json)
 * or another peer's (as its peer sent it, or from friends.json).
 */
public class ProfileModel {
	private String name;
	private String surname;
	private String address;
	private String restricted;
	private String avatarPath;
	private String signature;
	private RSAPublicKey publicKey;
	private RSAPrivateKey privateKey;
	private ArrayList<ProfileWallEntry> wall = new ArrayList<ProfileWallEntry>();
	private boolean fromCache = false;

	/**
	 * A placeholder, with no key.
	 */
	public ProfileModel(String name, String surname, String address) {
		this.name = name;
		this.surname = surname;
		this.address = address;
	}

	/**
	 * My new profile, with a new key pair when generateKeys.
	 */
	public ProfileModel(String name, String surname, String address, boolean generateKeys) {
		this(name, surname, address);
		// The casts hold because the pair comes from an RSA generator.
		if (generateKeys) {
			KeyPair keys = Crypt.generateKeyPair();
			publicKey = (RSAPublicKey) keys.getPublic();
			privateKey = (RSAPrivateKey) keys.getPrivate();
		}
	}

	/**
	 * Another's profile, from what its peer sent.
	 */
	public ProfileModel(String json) {
		this(json, false);
	}

	/**
	 * A profile read back from JSON; with isMine my private key is read back too.
	 */
	public ProfileModel(String json, boolean isMine) {
		importFromJson(json, isMine);
	}

	/**
	 * Fill this profile with what another's peer sent.
	 */
	public void importFromJson(String json) {
		importFromJson(json, false);
	}

	/**
	 * Overwrites every field, sets absent ones to null and rebuilds the wall. The private key is
	 * kept unless it is mine and present. A JSONException midway leaves the fields set so far.
	 */
	private void importFromJson(String json, boolean isMine) {
		try {
			JSONObject decode = new JSONObject(json);
			name = decode.optString("name", null);
			surname = decode.optString("surname", null);
			address = decode.optString("address", null);
			restricted = decode.optString("restricted", null);
			avatarPath = decode.optString("avatarPath", null);
			signature = decode.optString("signature", null);
			// A key that fails to decode becomes null, so isSignatureVerified then returns false.
			publicKey = decode.has("publicKey") ? Crypt.decodePublicKey(decode.getString("publicKey")) : null;
			if (isMine && decode.has("privateKey"))
				privateKey = Crypt.decodePrivateKey(decode.getString("privateKey"));
			wall = new ArrayList<ProfileWallEntry>();
			JSONArray entries = decode.optJSONArray("wall");
			// With no wall array the wall is empty. An entry that is not an object stops the
			// import there.
			for (int i = 0; entries != null && i < entries.length(); i++)
				wall.add(new ProfileWallEntry(entries.getJSONObject(i).toString()));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	//	the public fields that the owner signs
	private String signedData() {
		// Fields are joined with newlines, and null ones appear as the text "null":
		// "Ada\nLovelace\nLondon\n" plus the key. Changing this order or format breaks every
		// signature already made.
		return name + "\n" + surname + "\n" + address + "\n" + (publicKey == null ? "" : Crypt.encodeKey(publicKey));
	}

	/**
	 * What anyone may get: signed by its owner, with no restricted part and no private key.
	 */
	public JSONObject exportPublicToJson() {
		if (privateKey != null)
			signature = Crypt.sign(signedData(), privateKey);
		JSONObject json = new JSONObject();
		try {
			json.put("name", name);
			json.put("surname", surname);
			json.put("address", address);
			if (publicKey != null)
				json.put("publicKey", Crypt.encodeKey(publicKey));
			// org.json drops a key whose value is null, so an unsigned profile has no "signature".
			json.put("signature", signature);
			JSONArray entries = new JSONArray();
			for (ProfileWallEntry entry : wall)
				entries.put(entry.exportToJson());
			json.put("wall", entries);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * All of it: with the restricted part, the avatar's path, and my private key when I hold it.
	 */
	public JSONObject exportAllToJson() {
		// Builds on exportPublicToJson, so this signs anew too.
		JSONObject json = exportPublicToJson();
		try {
			json.put("restricted", restricted);
			json.put("avatarPath", avatarPath);
			if (privateKey != null)
				json.put("privateKey", Crypt.encodeKey(privateKey));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * True when the signature checks against the key this profile carries.
	 */
	public boolean isSignatureVerified() {
		// Checks only against the key this profile itself carries.
		return Crypt.verify(signedData(), signature, publicKey);
	}

	//	only with my own private key
	public String sign(String data) {
		return Crypt.sign(data, privateKey);
	}

	/**
	 * Removes the entry at a position of the wall screen, which lists the newest entry first.
	 */
	public void removeFromWall(int position) {
		// The list keeps the oldest entry first. With 3 entries, position 0 removes index 2 and
		// position 1 removes index 1. An out-of-range position throws.
		wall.remove(wall.size() - 1 - position);
	}

	public ArrayList<ProfileWallEntry> getWall() {
		// The live list, not a copy: ProfileService adds posts straight into it.
		return wall;
	}

	public RSAPublicKey getPublicKey() {
		return publicKey;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSurname() {
		return surname;
	}

	public void setSurname(String surname) {
		this.surname = surname;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getRestricted() {
		return restricted;
	}

	public void setRestricted(String restricted) {
		this.restricted = restricted;
	}

	public String getAvatarPath() {
		return avatarPath;
	}

	public void setAvatarPath(String avatarPath) {
		this.avatarPath = avatarPath;
	}

	public boolean isFromCache() {
		return fromCache;
	}

	public void setFromCache(boolean fromCache) {
		this.fromCache = fromCache;
	}
}
