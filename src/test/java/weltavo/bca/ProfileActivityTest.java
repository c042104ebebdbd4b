/*
 * Tests my profile screens: profile.json keeps one key pair across starts, Publish makes me
 * findable by key and by names, the key is shown in a toast, wall posts are listed newest first
 * and deleted by position, edits save the fields and a scaled avatar picked through a fake
 * gallery, and policy choices saved in config.json publish my profile at the next start.
 */
package weltavo.bca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import weltavo.chord.ChordDHT;
import weltavo.security.Crypt;

import java.io.File;
import java.io.FileOutputStream;

public class ProfileActivityTest extends AppHost {

	/**
	 * Read anew on each call, so it shows the latest write.
	 */
	private static JSONObject profileJson() throws Exception {
		return new JSONObject(AndroidFileFunctions.getFileValue("profile.json", RuntimeEnvironment.getApplication()));
	}

	@Test
	public void myProfileComesFromProfileJsonKeptAcrossStarts() throws Exception {
		// A new profile shows "Edit your", "Name" and "Location".
		start(21300, 21300);
		ProfileActivity profile = open(main, R.id.btnProfile, ProfileActivity.class);
		assertEquals("Edit your Name", text(profile, R.id.textProfileName));
		assertEquals("Location", text(profile, R.id.textProfileLocation));
		String key = profileJson().getString("publicKey");
		// The private key is saved too, so the same pair can come back.
		assertTrue(profileJson().has("privateKey"));
		service.destroy();

		// Another port but the same app storage: the public key read back must match, so no new
		// pair is made.
		start(21310, 21310);
		assertEquals(key, Crypt.encodeKey(BCAService.profileService.getProfileModel().getPublicKey()));
	}

	@Test
	public void publishLetsAnotherPeerFindMeByNameAndKey() throws Exception {
		ChordDHT other = startWithPeer(21320, 21330);
		ProfileActivity profile = open(main, R.id.btnProfile, ProfileActivity.class);
		click(profile, R.id.btnProfilePublish);
		String key = Crypt.encodeKey(BCAService.profileService.getProfileModel().getPublicKey());
		for (String name : new String[] { key, "Edit your", "Name", "Edit your Name", "Name Edit your" })
			waitFor(() -> "OK 127.0.0.1:21331".equals(find(other, name)));
	}

	@Test
	public void viewKeyShowsItBetweenBeginAndEnd() {
		start(21340, 21340);
		ProfileActivity profile = open(main, R.id.btnProfile, ProfileActivity.class);
		click(profile, R.id.btnViewKey);
		// The toast text begins with a space.
		assertEquals(" -----BEGIN RSA PUBLIC KEY-----\n"
				+ Crypt.encodeKey(BCAService.profileService.getProfileModel().getPublicKey())
				+ "\n-----END RSA PUBLIC KEY-----", ShadowToast.getTextOfLatestToast());
	}

	static String wallRow(Activity profile, int position) {
		ListView wall = (ListView) profile.findViewById(R.id.listWall);
		return ((ProfileActivity.WallItem) wall.getAdapter().getItem(position)).getTop();
	}

	@Test
	public void ownWallKeepsPostsAndDeletesThePressedOne() throws Exception {
		start(21350, 21350);
		ProfileActivity profile = open(main, R.id.btnProfile, ProfileActivity.class);
		postOnWall(profile, "first");
		postOnWall(profile, "second");
		postOnWall(profile, "third");
		// Newest first: position 0 is "third".
		assertEquals("third", wallRow(profile, 0));
		assertEquals(3, profileJson().getJSONArray("wall").length());

		ListView wall = (ListView) profile.findViewById(R.id.listWall);
		// Position 1 on screen is "second"; removeFromWall maps it to index 3 - 1 - 1 = 1 of the
		// oldest-first list, which is "second" too.
		wall.getOnItemLongClickListener().onItemLongClick(wall, null, 1, 1);
		// The first item of the dialog deletes.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
		assertEquals("third", wallRow(profile, 0));
		assertEquals("first", wallRow(profile, 1));
		assertEquals(2, profileJson().getJSONArray("wall").length());
		// The saved wall stays oldest first.
		assertEquals("first", profileJson().getJSONArray("wall").getJSONObject(0).getString("message"));
	}

	/** The gallery: one picked image, at its file path. */
	public static class Gallery extends ContentProvider {
		/**
		 * Static, since Robolectric makes the provider; set before each pick.
		 */
		static String path;
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
			// One row, in the column that holds an image's file path.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { path });
			return cursor;
		}
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	static String pickAvatar(EditProfileActivity edit) throws Exception {
		// A 400 by 300 PNG for the gallery to return.
		File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
		FileOutputStream out = new FileOutputStream(picked);
		Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 90, out);
		out.close();
		Gallery.path = picked.getAbsolutePath();
		Robolectric.setupContentProvider(Gallery.class, "media");
		click(edit, R.id.btnSelectAvatar);
		Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
		// Answers the pick as a gallery would, with a content URI under that authority.
		shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		// Where the scaled copy is expected; the caller checks it.
		return new File(Environment.getExternalStorageDirectory(), "BCA/avatar.png").getAbsolutePath();
	}

	@Test
	public void editSavesFieldsAndTheScaledAvatar() throws Exception {
		start(21360, 21360);
		ProfileActivity profile = open(main, R.id.btnProfile, ProfileActivity.class);
		EditProfileActivity edit = open(profile, R.id.btnProfileEdit, EditProfileActivity.class);
		assertEquals("Edit your", text(edit, R.id.editFirstName));
		setText(edit, R.id.editFirstName, "Ada");
		setText(edit, R.id.editLastName, "Lovelace");
		setText(edit, R.id.editLocation, "London");
		String avatar = pickAvatar(edit);
		// The 400-wide pick is saved 200 wide.
		assertEquals(200, BitmapFactory.decodeFile(avatar).getWidth());
		assertNotNull(((ImageView) edit.findViewById(R.id.profileAvatarPreview)).getDrawable());
		click(edit, R.id.btnEditProfileSave);
		assertEquals("Profile saved successfully", ShadowToast.getTextOfLatestToast());
		JSONObject saved = profileJson();
		// The saved fields joined with spaces, the avatar at its scaled path.
		assertEquals("Ada Lovelace London " + avatar, saved.getString("name") + " " + saved.getString("surname")
				+ " " + saved.getString("address") + " " + saved.getString("avatarPath"));
	}

	@Test
	public void policySavedIsReadBackAndPublishesAtTheNextStart() throws Exception {
		ChordDHT other = startWithPeer(21370, 21380);
		ProfileActivity profile = open(main, R.id.btnProfile, ProfileActivity.class);
		PolicyActivity policy = open(profile, R.id.btnProfilePolicy, PolicyActivity.class);
		// The names box stays disabled until the publish box is checked.
		assertFalse(((CheckBox) policy.findViewById(R.id.cboxAutoPublishNames)).isEnabled());
		click(policy, R.id.cboxAutoPublish);
		click(policy, R.id.cboxAutoPublishNames);
		click(policy, R.id.bntExplainAutoPublishNames);
		// The explain button opens a dialog with this title.
		assertEquals("Publish by names", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		click(policy, R.id.btnPolicySave);
		service.destroy();
		//	the other peer is alone again before I join anew
		waitFor(() -> other.getSuccessor().getID().equals(other.getId())
				&& (other.getPredecessorID() == null || other.getPredecessorID().getID().equals(other.getId())));

		//	a new process: the choices come from config.json only
		resetConfig();
		// Joins at 21390 through the other peer on 21370.
		start(21390, 21370);
		// "[PUB]" shows in the status once the profile is published at startup.
		waitFor(() -> text(main, R.id.textStatus).contains("[PUB]"));
		assertEquals("Profile published OK", ShadowToast.getTextOfLatestToast());
		// Published by names, at the new profile port 21391.
		waitFor(() -> "OK 127.0.0.1:21391".equals(find(other, "Edit your Name")));
		policy = open(open(main, R.id.btnProfile, ProfileActivity.class), R.id.btnProfilePolicy, PolicyActivity.class);
		// Both boxes are read back from config.json.
		assertTrue(((CheckBox) policy.findViewById(R.id.cboxAutoPublish)).isChecked());
		assertTrue(((CheckBox) policy.findViewById(R.id.cboxAutoPublishNames)).isChecked());
	}
}
