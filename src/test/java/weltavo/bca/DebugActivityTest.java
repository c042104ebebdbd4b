package weltavo.bca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import org.junit.Test;

import weltavo.chord.ChordDHT;

import java.util.ArrayList;
import java.util.List;

public class DebugActivityTest extends AppHost {

	private DebugActivity openDht() {
		DebugActivity dht = open(main, R.id.btnDht, DebugActivity.class);
		waitFor(() -> text(dht, R.id.textStatus).equals("2/2 Registered."));
		return dht;
	}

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
	public void stopHandsEntriesToTheSuccessor() {
		ChordDHT other = startPeer(21100, 21100);
		start(21110, 21100);
		waitFor(() -> text(main, R.id.textSuccessor).equals("Successor: " + other.getIdHexString()));
		BCAService.chord.getLocalStorage().put("ONLY HERE", "127.0.0.1:21111");
		click(main, R.id.btnStop);
		assertEquals(BCAService.class.getName(), shadowOf(main).getNextStoppedService().getComponent().getClassName());
		service.destroy();
		assertFalse(BCAService.isRunning());
		assertTrue(AndroidFileFunctions.getFileValue("config.json", main).contains("publishProfileOnStartup"));
		waitFor(() -> other.getLocalStorage().containsValue("ONLY HERE", "127.0.0.1:21111"));
	}

	@Test
	public void listPeersShowsMeAndTheOtherPeer() {
		ChordDHT other = startPeer(21120, 21120);
		start(21130, 21120);
		waitFor(() -> text(main, R.id.textSuccessor).equals("Successor: " + other.getIdHexString()));
		DebugActivity dht = openDht();
		click(dht, R.id.btnListPeers);
		waitFor(() -> text(dht, R.id.textStatus).startsWith("4/4 Completed ("));
		List<String> rows = rows(dht);
		assertTrue(rows.toString(), rows.contains(BCAService.chord.getIdHexString() + " | Me - 127.0.0.1:21130"));
		assertTrue(rows.toString(), rows.contains(other.getIdHexString() + " | Peer - 127.0.0.1:21120"));
	}

	@Test
	public void samplesAreStoredAndFoundThroughTheRing() {
		ChordDHT other = startPeer(21140, 21140);
		start(21150, 21140);
		waitFor(() -> text(main, R.id.textSuccessor).equals("Successor: " + other.getIdHexString()));
		DebugActivity dht = openDht();
		click(dht, R.id.btnLocalStorage);
		assertEquals("[test | test]", rows(dht).toString());

		click(dht, R.id.btnInsertSample);
		waitFor(() -> other.getLocalStorage().size() + BCAService.chord.getLocalStorage().size() >= 12);
		click(dht, R.id.btnLocalStorage);
		assertEquals(BCAService.chord.getLocalStorage().totalSize(), rows(dht).size());

		click(dht, R.id.btnFindSamples);
		waitFor(() -> rows(dht).size() == 10);
		for (int i = 10; i < 20; i++)
			assertTrue(rows(dht).toString(), rows(dht).contains("Ran" + i + "dom | 192.168.5.102:" + i));
	}
}
