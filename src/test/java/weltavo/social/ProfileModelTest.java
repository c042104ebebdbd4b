/*
 * Tests ProfileModel signing and exports and RemoteProfile URL checks, without network. A profile
 * built as the owner signs its public export; changing a field or dropping the key or signature
 * makes the check fail. Only the owner's full export carries the private key, and only a copy read
 * back as the owner's keeps it and signs again.
 */
package weltavo.social;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class ProfileModelTest {
	private ProfileModel owner = new ProfileModel("Ada", "Lovelace", "London", true);

	@Test
	public void signatureChecksAsTheOwnerExportedIt() {
		// The public export, parsed on the receiving side.
		ProfileModel received = new ProfileModel(owner.exportPublicToJson().toString());
		assertTrue(received.isSignatureVerified());
		//	kept in friends.json or an intent, and read back
		assertTrue(new ProfileModel(received.exportAllToJson().toString()).isSignatureVerified());
	}

	@Test
	public void signatureFailsForAChangedFieldOrWithoutAKey() throws Exception {
		JSONObject changed = owner.exportPublicToJson();
		// Changing one signed field after export breaks the check.
		changed.put("address", "Paris");
		assertFalse(new ProfileModel(changed.toString()).isSignatureVerified());

		JSONObject keyless = owner.exportPublicToJson();
		keyless.remove("publicKey");
		assertFalse(new ProfileModel(keyless.toString()).isSignatureVerified());

		JSONObject unsigned = owner.exportPublicToJson();
		unsigned.remove("signature");
		assertFalse(new ProfileModel(unsigned.toString()).isSignatureVerified());
	}

	@Test
	public void privateKeyStaysInMyOwnExport() throws Exception {
		assertFalse(owner.exportPublicToJson().has("privateKey"));
		JSONObject all = owner.exportAllToJson();
		assertTrue(all.has("privateKey"));
		// Read back without the owner flag, the private key is not kept.
		assertFalse(new ProfileModel(all.toString()).exportAllToJson().has("privateKey"));
		//	read back as mine, it signs again
		ProfileModel mine = new ProfileModel(all.toString(), true);
		mine.setName("Augusta");
		assertTrue(new ProfileModel(mine.exportPublicToJson().toString()).isSignatureVerified());
	}

	@Test
	public void onlyIpAndPortIsAProfileUrl() {
		assertTrue(RemoteProfile.isValidUrl("127.0.0.1:21001"));
		assertFalse(RemoteProfile.isValidUrl(null));
		assertFalse(RemoteProfile.isValidUrl(""));
		assertFalse(RemoteProfile.isValidUrl("NOT FOUND"));
		assertFalse(RemoteProfile.isValidUrl("127.0.0.1"));
		// Both an IP and a port within the valid range are required; 99999 is too large.
		assertFalse(RemoteProfile.isValidUrl("127.0.0.1:99999"));
	}
}
