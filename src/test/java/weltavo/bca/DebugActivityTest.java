/*
 * Tests the debug screen and leaving the ring: Stop hands my entries to my successor and saves
 * config.json, a new start serves the edited profile, peers are listed, and sample entries are
 * stored and found through the ring.
 */
package weltavo.bca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static weltavo.chord.Ring.into;

import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;

import weltavo.chord.ChordDHT;
import weltavo.social.ProfileWallEntry;
import weltavo.social.RemoteProfile;
import weltavo.transport.socket.TransportClient;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class DebugActivityTest extends AppHost {

	/**
	 * The screen is ready once its status reads "2/2 Registered.".
	 */
	private DebugActivity openDht() {
		DebugActivity dht = open(main, R.id.btnDht, DebugActivity.class);
		waitFor(() -> text(dht, R.id.textStatus).equals("2/2 Registered."));
		return dht;
	}

	/**
	 * Each row as "top | bottom".
	 */
	private static List<String> rows(DebugActivity dht) {
		ListView list = (ListView) dht.findViewById(R.id.listPeers);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			DebugActivity.PeerItem item = (DebugActivity.PeerItem) list.getAdapter().getItem(i);
			rows.add(item.getTop() + " | " + item.getBottom());
		}
		return rows;
	}

	@Test
	public void stopHandsEntriesToTheSuccessor() throws Exception {
		ChordDHT other = startWithPeer(21100, 21110);
		// Put straight into my local storage, so before Stop only this peer holds it.
		BCAService.chord.getLocalStorage().put("ONLY HERE", "127.0.0.1:21111");
		click(main, R.id.btnStop);
		// Stop is expected to ask for BCAService to stop.
		assertEquals(BCAService.class.getName(), shadowOf(main).getNextStoppedService().getComponent().getClassName());
		service.destroy();
		assertFalse(BCAService.isRunning());
		assertTrue(AndroidFileFunctions.getFileValue("config.json", main).contains("publishProfileOnStartup"));
		waitFor(() -> other.getLocalStorage().containsValue("ONLY HERE", "127.0.0.1:21111"));
		waitFor(() -> other.getSuccessor().getID().equals(other.getId()));

		//	Start again on the same port: port + 1 serves the profile as I edit it now
		start(21110, 21100);
		ProfileActivity profile = open(main, R.id.btnProfile, ProfileActivity.class);
		EditProfileActivity edit = open(profile, R.id.btnProfileEdit, EditProfileActivity.class);
		setText(edit, R.id.editFirstName, "Zed");
		click(edit, R.id.btnEditProfileSave);
		// The profile port of the second start: 21110 + 1.
		RemoteProfile me = new RemoteProfile("127.0.0.1:21111", new TransportClient());
		BlockingQueue<String> replies = new ArrayBlockingQueue<String>(10);
		me.getProfileData(into(replies));
		// Each reply starts with "OK ", so substring(3) leaves the JSON.
		assertEquals("Zed", new JSONObject(replies.poll(30, TimeUnit.SECONDS).substring(3)).getString("name"));
		me.publishWallMessage(new ProfileWallEntry("hi", "today", "Grace Hopper").exportToJson().toString(), into(replies));
		// "OK " plus the service's own "OK".
		assertEquals("OK OK", replies.poll(30, TimeUnit.SECONDS));
		// The post is saved on another thread, so this waits for profile.json to hold it.
		waitFor(() -> AndroidFileFunctions.getFileValue("profile.json", main).contains("\"hi\""));
		// The saved file also keeps the name edited before the post.
		assertEquals("Zed", new JSONObject(AndroidFileFunctions.getFileValue("profile.json", main)).getString("name"));
	}

	@Test
	public void listPeersShowsMeAndTheOtherPeer() {
		ChordDHT other = startWithPeer(21120, 21130);
		DebugActivity dht = openDht();
		click(dht, R.id.btnListPeers);
		waitFor(() -> text(dht, R.id.textStatus).startsWith("4/4 Completed ("));
		List<String> rows = rows(dht);
		// Each peer is listed with its ID on top and "Me" or "Peer" with its address below.
		assertTrue(rows.toString(), rows.contains(BCAService.chord.getIdHexString() + " | Me - 127.0.0.1:21130"));
		assertTrue(rows.toString(), rows.contains(other.getIdHexString() + " | Peer - 127.0.0.1:21120"));
	}

	@Test
	public void samplesAreStoredAndFoundThroughTheRing() {
		ChordDHT other = startWithPeer(21140, 21150);
		DebugActivity dht = openDht();
		click(dht, R.id.btnLocalStorage);
		// Before inserting, local storage lists one entry, "test" under "test".
		assertEquals("[test | test]", rows(dht).toString());

		click(dht, R.id.btnInsertSample);
		// Inserts go through the ring and land on whichever peer owns each key, so both stores are
		// counted.
		waitFor(() -> other.getLocalStorage().size() + BCAService.chord.getLocalStorage().size() >= 12);
		//	entries can still move between the two peers: list again until the screen shows all I hold
		waitFor(() -> {
			click(dht, R.id.btnLocalStorage);
			// Each listing is compared with my total at that moment, and repeated until they
			// agree.
			return rows(dht).size() == BCAService.chord.getLocalStorage().totalSize();
		});

		click(dht, R.id.btnFindSamples);
		// Ten rows, one per sample key "Ran10dom" to "Ran19dom", each with its own number as the
		// port.
		waitFor(() -> rows(dht).size() == 10);
		for (int i = 10; i < 20; i++)
			assertTrue(rows(dht).toString(), rows(dht).contains("Ran" + i + "dom | 192.168.5.102:" + i));
	}
}
