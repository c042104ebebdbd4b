package weltavo.social;

import weltavo.chord.IfcCallback;
import weltavo.chord.IfcTransportServer;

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

	public ProfileService(Short port, IfcTransportServer ts, ProfileModel profileModel, FriendsModel friends,
			final IfcCallback onWallPost, final IfcCallback onFileRequest) {
		this.myPort = port;
		this.profileModel = profileModel;
		this.friends = friends;
		this.ts = ts;

		ts.startService(port, new IfcCallback() {
			@Override
			public void success(String command, String argument, Object callback) {
				IfcCallback cb = (IfcCallback) callback;
				if (command.equals("getProfileData")) {
					cb.success(command, getProfileData(argument), null);
				} else if (command.equals("publishWallMessage")) {
					ProfileService.this.profileModel.getWall().add(new ProfileWallEntry(argument));
					cb.success(command, "OK", null);
					onWallPost.success(command, argument, null);
				} else if (command.equals("getAvatar")) {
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
	 */
	private String getProfileData(String askerKey) {
		JSONObject json = profileModel.exportPublicToJson();
		if (askerKey != null && friends.isFriend(askerKey)) {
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
