/*
 * Keeps friends' profiles, each under a key that the class comment calls the encoded public key,
 * and turns them into and out of one JSON object with a member per friend. Every method is
 * synchronized on the instance, so the map is never read and changed at the same time. Friends
 * read back through ProfileModel(String) import with isMine false, so they never carry a private
 * key.
 */
package weltavo.social;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * My friends' profiles, each under its encoded public key (kept in friends.json).
 */
public class FriendsModel {
	/**
	 * LinkedHashMap keeps the order friends were first added; putting an existing key again
	 * replaces the profile but keeps its place.
	 */
	private LinkedHashMap<String, ProfileModel> friends = new LinkedHashMap<String, ProfileModel>();

	public FriendsModel() {
	}

	public FriendsModel(String json) {
		try {
			JSONObject decode = new JSONObject(json);
			Iterator<String> keys = decode.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				// A member that is not an object throws here; friends read before it stay, and the
				// rest are skipped.
				friends.put(key, new ProfileModel(decode.getJSONObject(key).toString()));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public synchronized JSONObject exportAllToJson() {
		JSONObject json = new JSONObject();
		try {
			for (String key : friends.keySet())
				json.put(key, friends.get(key).exportAllToJson());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	public synchronized void addFriend(String key, ProfileModel profile) {
		// An existing key is overwritten.
		friends.put(key, profile);
	}

	//	replaces the profile of one who is already a friend
	public synchronized void updateFriend(String key, ProfileModel profile) {
		// An unknown key is ignored, so this never adds a friend.
		if (friends.containsKey(key))
			friends.put(key, profile);
	}

	public synchronized ProfileModel getFriend(String key) {
		return friends.get(key);
	}

	public synchronized boolean isFriend(String key) {
		return friends.containsKey(key);
	}

	public synchronized Iterator<ProfileModel> enumFriends() {
		// Iterates a copy, so the caller can walk it while friends are added; removing through it
		// leaves the map alone.
		return new ArrayList<ProfileModel>(friends.values()).iterator();
	}
}
