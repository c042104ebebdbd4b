package weltavo.social;

import weltavo.chord.IfcCallback;
import weltavo.chord.IfcTransportServer;
import weltavo.security.Crypt;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves my profile to other peers, from construction until stopService, on its own port:
 * its data, posts on its wall and its avatar.
 */
public class ProfileService {
	private Short myPort;
	private ProfileModel profileModel;
	private FriendsModel friends;
	private IfcTransportServer ts;
	//	handed out by getChallenge, each good for one getProfileData
	private Set<String> challenges = Collections.synchronizedSet(new HashSet<String>());
	private SecureRandom random = new SecureRandom();

	public ProfileService(Short port, IfcTransportServer ts, ProfileModel profileModel, FriendsModel friends,
			final IfcCallback onWallPost, final IfcCallback onFileRequest) {
		this.myPort = port;
		this.profileModel = profileModel;
		this.friends = friends;
		this.ts = ts;

		// Each request brings its reply callback as the third argument, and every branch answers
		// through it.
		ts.startService(port, new IfcCallback() {
			@Override
			public void success(String command, String argument, Object callback) {
				IfcCallback cb = (IfcCallback) callback;
				if (command.equals("getProfileData")) {
					cb.success(command, getProfileData(argument), null);
				} else if (command.equals("getChallenge")) {
					// 128 random bits in hex, at most 32 digits, since leading zeros drop. A fresh
					// value each time keeps a friend's earlier signature from being usable again.
					String challenge = new BigInteger(128, random).toString(16);
					challenges.add(challenge);
					cb.success(command, challenge, null);
				} else if (command.equals("publishWallMessage")) {
					ProfileService.this.profileModel.getWall().add(new ProfileWallEntry(argument));
					// The sender gets its answer before onWallPost runs.
					cb.success(command, "OK", null);
					onWallPost.success(command, argument, null);
				} else if (command.equals("getAvatar")) {
					// onFileRequest is handed the requester's callback and sends the avatar bytes
					// to it.
					if (ProfileService.this.profileModel.getAvatarPath() != null)
						onFileRequest.success("avatar", null, cb);
					else
						cb.failure(new Exception("No avatar"), null);
				} else
					cb.failure(new Exception("No such command: " + command), null);
			}

			@Override
			public void failure(Exception e, Object reason) {
				e.printStackTrace();
			}
		});
	}

	/**
	 * My public profile with my wall, signed; the restricted part only for my friends.
	 * A friend proves its key: asker is that key, a challenge of mine and its signature of it, a line each.
	 */
	private String getProfileData(String asker) {
		JSONObject json = profileModel.exportPublicToJson();
		// A null asker, or a stranger's empty one, gives fewer than three lines, so only the
		// public part goes out.
		String[] proof = (asker == null ? new String[0] : asker.split("\n"));
		// isFriend comes first, so strangers use up no challenge. remove comes before verify, so a
		// challenge is spent even when the signature fails.
		if (proof.length == 3 && friends.isFriend(proof[0]) && challenges.remove(proof[1])
				&& Crypt.verify(proof[1], proof[2], Crypt.decodePublicKey(proof[0]))) {
			try {
				json.put("restricted", profileModel.getRestricted());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return json.toString();
	}

	public boolean stopService() {
		return ts.stopService();
	}

	public ProfileModel getProfileModel() {
		return profileModel;
	}

	public Short getMyPort() {
		return myPort;
	}
}
