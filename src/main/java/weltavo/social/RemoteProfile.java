package weltavo.social;

import weltavo.chord.IfcCallback;
import weltavo.chord.IfcTransportClient;
import weltavo.security.Crypt;

/**
 * Another peer's profile, asked of its ProfileService at "ip:port".
 * Success hands the callback the reply as its argument.
 */
public class RemoteProfile {
	private String ip;
	private Short port;
	private IfcTransportClient tc;

	/**
	 * url must hold a colon followed by a port that fits in a Short; otherwise substring or
	 * Short.valueOf throws.
	 */
	public RemoteProfile(String url, IfcTransportClient tc) {
		this.ip = url.substring(0, url.indexOf(':'));
		this.port = Short.valueOf(url.substring(url.indexOf(':') + 1));
		this.tc = tc;
	}

	//	true only for the "ip:port" that ProfileService's DHT entries hold
	public static boolean isValidUrl(String url) {
		return url != null && url.matches("\\d{1,3}(\\.\\d{1,3}){3}:\\d{1,5}")
				&& Integer.parseInt(url.substring(url.indexOf(':') + 1)) <= Short.MAX_VALUE;
	}

	public void getProfileData(String asker, IfcCallback callback) {
		tc.request(ip, port, "getProfileData", asker, callback);
	}

	//	asks as me, who may be a friend: I sign the challenge that the other's ProfileService hands out
	public void getProfileData(final ProfileModel me, final IfcCallback callback) {
		tc.request(ip, port, "getChallenge", "", new IfcCallback() {
			@Override
			public void success(String command, String challenge, Object data) {
				// Three lines, in the order ProfileService splits them: my key, the challenge, and
				// my signature of it.
				getProfileData(Crypt.encodeKey(me.getPublicKey()) + "\n" + challenge + "\n" + me.sign(challenge), callback);
			}

			@Override
			public void failure(Exception e, Object reason) {
				callback.failure(e, reason);
			}
		});
	}

	//	asks as a stranger
	public void getProfileData(IfcCallback callback) {
		// An empty asker splits into one line, so only the public profile comes back.
		getProfileData("", callback);
	}

	public void publishWallMessage(String entryJson, IfcCallback callback) {
		tc.request(ip, port, "publishWallMessage", entryJson, callback);
	}

	//	the bytes come as success's third argument; none is a failure
	public void getAvatar(final IfcCallback callback) {
		tc.request(ip, port, "getAvatar", "", new IfcCallback() {
			@Override
			public void success(String command, String argument, Object data) {
				// An empty byte array counts as no avatar.
				if (data != null && ((byte[]) data).length > 0)
					callback.success(command, argument, data);
				else
					callback.failure(new Exception("No avatar"), null);
			}

			@Override
			public void failure(Exception e, Object reason) {
				callback.failure(e, reason);
			}
		}, true);
	}
}
