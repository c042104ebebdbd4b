/*
 * Robolectric tests of the social screens and the profile service, run against a second phone on
 * the loopback. startBoth starts that phone's ProfileService and Chord peer, joins this app's own
 * peer to it, and stores the phone's address in the DHT under its encoded public key and under its
 * full name. Each test then drives the activities through AppHost helpers (open, click, setText,
 * text, waitFor) and checks the status line, toasts, files and notifications. The other* fields
 * hold that phone's state, and tests change them partway through to see the change arrive.
 * Stopping otherServer takes the phone offline, and each test uses its own pair of ports.
 */
package weltavo.bca;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static weltavo.chord.Ring.into;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import weltavo.chord.ChordDHT;
import weltavo.chord.IfcCallback;
import weltavo.security.Crypt;
import weltavo.social.FriendsModel;
import weltavo.social.ProfileModel;
import weltavo.social.ProfileService;
import weltavo.social.ProfileWallEntry;
import weltavo.social.RemoteProfile;
import weltavo.transport.socket.TransportClient;
import weltavo.transport.socket.TransportServer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

public class SocialTest extends AppHost {
	/**
	 * The five bytes that the other phone's avatar callback returns, which is why the toast reads
	 * "Avatar loaded: 5".
	 */
	private static final byte[] AVATAR = { 1, 2, 3, 4, 5 };

	/**
	 * The other phone's Chord peer, used to store its two DHT entries.
	 */
	private ChordDHT other;
	/**
	 * The transport under the other ProfileService; stopService on it makes that profile
	 * unreachable for the offline checks.
	 */
	private TransportServer otherServer = new TransportServer();
	/**
	 * The other phone's profile; its public key gives otherKey and its full name "Grace Hopper" is
	 * the second DHT key.
	 */
	private ProfileModel otherProfile = new ProfileModel("Grace", "Hopper", "Arlington", true);
	private FriendsModel otherFriends = new FriendsModel();
	/**
	 * Arguments of the wall posts the other service received; the list is thread-safe because the
	 * service callback fills it while waitFor reads it.
	 */
	private List<String> otherPosts = new CopyOnWriteArrayList<String>();
	/**
	 * Serves both as a DHT key and as the key of the entry in friends.json.
	 */
	private String otherKey = Crypt.encodeKey(otherProfile.getPublicKey());

	/**
	 * Another phone on port, its ProfileService on port + 1, me on myPort, then its profile published by key and name.
	 */
	private void startBoth(int port, int myPort) throws Exception {
		// The avatar bytes actually served come from the avatar callback below, not from this
		// path.
		otherProfile.setAvatarPath("/sdcard/BCA/avatar.png");
		// The service listens on port + 1. Its first callback records each wall post, and its
		// second answers an avatar request by passing AVATAR to the reply callback.
		new ProfileService((short) (port + 1), otherServer, otherProfile, otherFriends, new IfcCallback() {
			public void success(String command, String argument, Object callback) {
				otherPosts.add(argument);
			}
			public void failure(Exception e, Object reason) {
			}
		}, new IfcCallback() {
			public void success(String command, String argument, Object reply) {
				((IfcCallback) reply).success(null, null, AVATAR);
			}
			public void failure(Exception e, Object reason) {
			}
		});
		// The other phone's peer runs on port, with this app's peer on myPort joined through it.
		other = startWithPeer(port, myPort);
		for (String key : new String[] { otherKey, "Grace Hopper" }) {
			BlockingQueue<String> stored = new ArrayBlockingQueue<String>(10);
			other.dhtStore(key, "127.0.0.1:" + (port + 1), into(stored));
			// Only the first word of "OK argument" is checked; if nothing arrives within 30
			// seconds, poll returns null and the split throws.
			assertEquals("OK", stored.poll(30, TimeUnit.SECONDS).split(" ")[0]);
		}
	}

	/**
	 * Formats a search row as "top | bottom | url", the form the search assertions compare
	 * against.
	 */
	private static String rowOf(ListView list, int position) {
		SearchActivity.SearchItem item = (SearchActivity.SearchItem) list.getAdapter().getItem(position);
		return item.getTop() + " | " + item.getBottom() + " | " + item.getUrl();
	}

	private ProfileActivity openOthersProfile(Intent intent) {
		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
		// A name reading "Grace Hopper" shows that the remote profile data has arrived.
		waitFor(() -> text(profile, R.id.textProfileName).equals(otherProfile.getName() + " Hopper"));
		return profile;
	}

	@Test
	public void searchFindsAPublishedNameAndOpensThatProfile() throws Exception {
		startBoth(21400, 21410);
		SearchActivity social = open(main, R.id.btnSocial, SearchActivity.class);
		ListView results = (ListView) social.findViewById(R.id.listSearchResults);
		// The query is lower-case yet still matches "Grace Hopper", so the name lookup does not
		// depend on case.
		setText(social, R.id.editSearch, "grace hopper");
		click(social, R.id.btnSocialSearch);
		waitFor(() -> results.getAdapter().getCount() == 1);
		// The bottom line is the address and the url is the other service's port, 21400 + 1.
		assertEquals("Grace Hopper | Arlington | 127.0.0.1:21401", rowOf(results, 0));

		setText(social, R.id.editSearch, "Nobody Here");
		click(social, R.id.btnSocialSearch);
		waitFor(() -> results.getAdapter().getCount() == 1);
		// A name with no match still gives one row, and that row starts with "NOPE".
		assertTrue(rowOf(results, 0).startsWith("NOPE"));

		setText(social, R.id.editSearch, "Grace Hopper");
		click(social, R.id.btnSocialSearch);
		// The list still holds the single "NOPE" row from the previous search, so the count alone
		// is not enough to wait on.
		waitFor(() -> results.getAdapter().getCount() == 1 && !rowOf(results, 0).startsWith("NOPE"));
		results.performItemClick(null, 0, 0);
		// Clicking a row starts ProfileActivity with the row's url as "profileUrl".
		assertEquals("127.0.0.1:21401", shadowOf(social).getNextStartedActivity().getStringExtra("profileUrl"));
	}

	@Test
	public void othersProfileOnlineShowsSignatureFriendshipAndAvatar() throws Exception {
		startBoth(21420, 21430);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("profileUrl", "127.0.0.1:21421");
		ProfileActivity profile = openOthersProfile(intent);
		assertEquals("Arlington", text(profile, R.id.textProfileLocation));
		// The status line joins the signature check, the relation to this phone and the source of
		// the data.
		assertEquals("[Signed OK][Stranger][Online]", text(profile, R.id.textSignatureVerified));
		// The count in the toast is the length of AVATAR.
		waitFor(() -> ShadowToast.showedToast("Avatar loaded: 5"));

		otherProfile.setRestricted("phone: 555");
		// Once this app's profile is among the other phone's friends and a restricted field is
		// set, the profile opens with [Full] added but stays [Stranger], because this side has not
		// befriended it.
		otherFriends.addFriend(Crypt.encodeKey(BCAService.profileService.getProfileModel().getPublicKey()),
				BCAService.profileService.getProfileModel());
		profile = openOthersProfile(intent);
		assertEquals("[Signed OK][Stranger][Full][Online]", text(profile, R.id.textSignatureVerified));

		// With the other server stopped, the name falls back to "error error", the signature check
		// fails for lack of a key, and the status still ends with [Online].
		otherServer.stopService();
		profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
		// An effectively final copy so the lambda can read it.
		ProfileActivity offline = profile;
		waitFor(() -> text(offline, R.id.textProfileName).equals("error error"));
		assertEquals("[Signed WRONG!][noPubKey][Online]", text(profile, R.id.textSignatureVerified));
		waitFor(() -> ShadowToast.showedToast("Loading avatar failed"));
	}

	@Test
	public void postReachesTheOthersWallButNotFromCache() throws Exception {
		startBoth(21440, 21450);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("profileUrl", "127.0.0.1:21441");
		ProfileActivity profile = openOthersProfile(intent);
		postOnWall(profile, "hello Grace");
		// The post reaches both the other service's callback and the wall of the other profile.
		waitFor(() -> otherPosts.size() == 1);
		assertEquals("hello Grace", otherProfile.getWall().get(0).getMessage());
		// The poster's name is this app's unedited profile name.
		assertEquals("Edit your Name", new ProfileWallEntry(otherPosts.get(0)).getName());
		waitFor(() -> "Public message published successfully.".equals(ShadowToast.getTextOfLatestToast()));

		// A profile opened from cached JSON shows [Cache] and refuses a wall post with a toast
		// instead of trying the network.
		intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class)
				.putExtra("profileData", otherProfile.exportAllToJson().toString()).putExtra("fromCache", true);
		profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
		assertEquals("[Signed OK][Stranger][Cache]", text(profile, R.id.textSignatureVerified));
		click(profile, R.id.btnWallMessage);
		assertEquals("Cannot post on someone's wall if is offline", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Expects exactly one friend, the other phone, then clicks it and builds a ProfileActivity
	 * from the intent FriendsActivity started.
	 */
	private ProfileActivity openedFromFriends() {
		FriendsActivity friends = Robolectric.buildActivity(FriendsActivity.class).setup().get();
		ListView list = (ListView) friends.findViewById(R.id.listWall);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(otherKey, ((FriendsActivity.FriendItem) list.getAdapter().getItem(0)).getPublicKey());
		list.performItemClick(null, 0, 0);
		// A one-element array lets the lambda hand back the started intent.
		Intent[] opened = new Intent[1];
		waitFor(() -> (opened[0] = shadowOf(friends).getNextStartedActivity()) != null);
		return Robolectric.buildActivity(ProfileActivity.class, opened[0]).setup().get();
	}

	@Test
	public void invitedFriendIsListedAndOpenedOnlineOrFromCache() throws Exception {
		startBoth(21460, 21470);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("profileUrl", "127.0.0.1:21461");
		ProfileActivity profile = openOthersProfile(intent);
		// Inviting makes the profile a [Friend] and saves it in friends.json under otherKey.
		click(profile, R.id.btnInvite);
		assertEquals("[Signed OK][Friend][Online]", text(profile, R.id.textSignatureVerified));
		Context app = RuntimeEnvironment.getApplication();
		assertTrue(new JSONObject(AndroidFileFunctions.getFileValue("friends.json", app)).has(otherKey));

		// Opened from the friends list while online, the profile is fetched fresh and its stored
		// entry is updated to the new address.
		otherProfile.setAddress("Washington");
		profile = openedFromFriends();
		assertEquals("[Signed OK][Friend][Online]", text(profile, R.id.textSignatureVerified));
		assertEquals("Washington", new JSONObject(AndroidFileFunctions.getFileValue("friends.json", app))
				.getJSONObject(otherKey).getString("address"));

		otherServer.stopService();
		// Offline, the friends list opens the stored entry instead, so the new address shows and
		// the status ends with [Cache].
		profile = openedFromFriends();
		assertEquals("Washington", text(profile, R.id.textProfileLocation));
		assertEquals("[Signed OK][Friend][Cache]", text(profile, R.id.textSignatureVerified));
	}

	@Test
	public void myServiceServesDataFriendsPartWallPostsAndAvatar() throws Exception {
		startBoth(21480, 21490);
		// Opens this app's own profile and its editor, picks an avatar file and saves, so the
		// service below has a file to serve.
		EditProfileActivity edit = open(open(main, R.id.btnProfile, ProfileActivity.class), R.id.btnProfileEdit, EditProfileActivity.class);
		String avatar = ProfileActivityTest.pickAvatar(edit);
		click(edit, R.id.btnEditProfileSave);
		// A client of this app's own ProfileService, at myPort + 1.
		RemoteProfile me = new RemoteProfile("127.0.0.1:21491", new TransportClient());

		BlockingQueue<String> replies = new ArrayBlockingQueue<String>(10);
		me.getProfileData(otherKey, into(replies));
		// The substring drops the "OK " that into puts in front of each reply.
		JSONObject data = new JSONObject(replies.poll(30, TimeUnit.SECONDS).substring(3));
		assertEquals("Edit your", data.getString("name"));
		// For a stranger's key, neither the restricted field nor the private key is sent, and the
		// signature still verifies.
		assertFalse(data.has("restricted") || data.has("privateKey"));
		assertTrue(new ProfileModel(data.toString()).isSignatureVerified());

		BCAService.friends.addFriend(otherKey, otherProfile);
		//	a friend's key alone proves nothing
		me.getProfileData(otherKey, into(replies));
		assertFalse(new JSONObject(replies.poll(30, TimeUnit.SECONDS).substring(3)).has("restricted"));
		// Sending the whole friend profile instead of just its key returns the restricted field,
		// though still no private key.
		me.getProfileData(otherProfile, into(replies));
		data = new JSONObject(replies.poll(30, TimeUnit.SECONDS).substring(3));
		assertEquals(".", data.getString("restricted"));
		assertFalse(data.has("privateKey"));

		me.publishWallMessage(new ProfileWallEntry("hi", "today", "Grace Hopper").exportToJson().toString(), into(replies));
		// into joins "OK" with the reply argument, giving "OK OK".
		assertEquals("OK OK", replies.poll(30, TimeUnit.SECONDS));
		// The accepted post is written to profile.json and announced in a notification whose
		// ticker reads "poster: message".
		waitFor(() -> AndroidFileFunctions.getFileValue("profile.json", RuntimeEnvironment.getApplication()).contains("\"hi\""));
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> {
			for (Notification n : shadowOf(nm).getAllNotifications())
				if ("Grace Hopper: hi".equals(String.valueOf(n.tickerText)))
					return true;
			return false;
		});

		// A one-element array lets the callback hand the bytes back, and the same queue signals
		// success or failure.
		byte[][] bytes = new byte[1][];
		me.getAvatar(new IfcCallback() {
			public void success(String command, String argument, Object data) {
				bytes[0] = (byte[]) data;
				replies.offer("OK");
			}
			public void failure(Exception e, Object reason) {
				replies.offer("FAIL");
			}
		});
		assertEquals("OK", replies.poll(30, TimeUnit.SECONDS));
		// The served bytes must equal the picked file byte for byte.
		assertArrayEquals(Files.readAllBytes(new File(avatar).toPath()), bytes[0]);
		//	and closed again once served
		for (File fd : new File("/proc/self/fd").listFiles())
			assertFalse(new File(avatar).getCanonicalPath().equals(fd.getCanonicalPath()));
	}
}
