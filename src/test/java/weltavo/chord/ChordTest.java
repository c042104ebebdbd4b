package weltavo.chord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static weltavo.chord.Ring.firstReply;
import static weltavo.chord.Ring.into;

import org.junit.After;
import org.junit.Test;

import weltavo.transport.socket.TransportClient;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class ChordTest {
	/**
	 * JUnit builds a new instance for each test, so each test gets a fresh Ring.
	 */
	private Ring ring = new Ring();

	@After
	public void stopPeers() {
		ring.stop();
	}

	@Test
	public void intervalsWrapAroundTheRing() {
		// Right-closed means x lies in (a, b], wrapping past the top when a > b. So (10,20] holds
		// 20 but not 10, and (30,10] holds 5 and -5 but not 20.
		assertTrue(Chord.sphereIntervalBelongRightClosed(20L, 10L, 20L));
		assertFalse(Chord.sphereIntervalBelongRightClosed(10L, 10L, 20L));
		assertTrue(Chord.sphereIntervalBelongRightClosed(5L, 30L, 10L));
		assertTrue(Chord.sphereIntervalBelongRightClosed(-5L, 30L, 10L));
		assertFalse(Chord.sphereIntervalBelongRightClosed(20L, 30L, 10L));
		// Open excludes both ends: (10,20) lacks 20, and (30,10) holds 40 but not 10.
		assertFalse(Chord.sphereIntervalBelongOpen(20L, 10L, 20L));
		assertTrue(Chord.sphereIntervalBelongOpen(40L, 30L, 10L));
		assertFalse(Chord.sphereIntervalBelongOpen(10L, 30L, 10L));
	}

	@Test
	public void threePeersJoinInRingOrderAndFindKeysOfEachOther() throws Exception {
		// a bootstraps from its own port and so starts a new ring; b joins through a, and c joins
		// through b.
		ChordDHT a = ring.startPeer(21200, 21200);
		ChordDHT b = ring.startPeer(21210, 21200);
		ChordDHT c = ring.startPeer(21220, 21210);
		List<ChordDHT> inOrder = Arrays.asList(a, b, c);
		// Sorted by ID, each peer's successor must be the next one, wrapping from the last back to
		// the first, and that peer's predecessor must be the current one.
		inOrder.sort((x, y) -> x.getId().compareTo(y.getId()));
		long deadline = System.currentTimeMillis() + 40000;
		boolean ordered = false;
		while (!ordered && System.currentTimeMillis() < deadline) {
			Thread.sleep(500);
			ordered = true;
			for (int i = 0; i < 3; i++) {
				ChordDHT next = inOrder.get((i + 1) % 3);
				ordered &= next.getId().equals(inOrder.get(i).getSuccessor().getID())
						&& inOrder.get(i).getId().equals(next.getPredecessor());
			}
		}
		// On failure, the message shows all three peers' debug info.
		assertTrue(a.debugInfo() + b.debugInfo() + c.debugInfo(), ordered);

		BlockingQueue<String> stored = new ArrayBlockingQueue<String>(10);
		a.dhtStore("Some Name", "127.0.0.1:21201", into(stored));
		// One "OK null" arrives per replica, three in all.
		for (int replica = 0; replica < 3; replica++)
			assertEquals("OK null", firstReply(stored));
		BlockingQueue<String> found = new ArrayBlockingQueue<String>(10);
		// Surrounding spaces and case are ignored, so " some name " finds "Some Name".
		c.dhtGet(" some name ", into(found));
		assertEquals("OK 127.0.0.1:21201", firstReply(found));

		BlockingQueue<String> missing = new ArrayBlockingQueue<String>(10);
		b.dhtGet("Nobody", into(missing));
		assertEquals("FAIL", firstReply(missing));

		//	a delete takes every replica away
		BlockingQueue<String> deleted = new ArrayBlockingQueue<String>(10);
		// The delete is sent from b, a different peer than the one that stored the key.
		b.dhtDelete(" Some Name ", into(deleted));
		for (int replica = 0; replica < 3; replica++)
			assertEquals("OK null", firstReply(deleted));
		BlockingQueue<String> gone = new ArrayBlockingQueue<String>(10);
		c.dhtGet("Some Name", into(gone));
		assertEquals("FAIL", firstReply(gone));
	}

	@Test
	public void firstFingerIsTheNextPeer() throws Exception {
		ChordDHT b = ring.startPeer(21250, 21250);
		//	no low bits in the port, none in the ID: my ID + 1 rounded in double would be my ID itself
		ChordDHT a = ring.startPeer(22528, 21250);
		// The expected entry maps ID a + 1 to b's hex ID; with only two peers, the first finger
		// must be b.
		String finger = "{\"" + new ID(a.getId() + 1) + "\":\"" + b.getIdHexString() + "\"}";
		long deadline = System.currentTimeMillis() + 10000;
		while (!a.debugInfoJSON().contains(finger) && System.currentTimeMillis() < deadline)
			Thread.sleep(200);
		assertTrue(a.debugInfoJSON(), a.debugInfoJSON().contains(finger));
	}

	@Test
	public void idKeepsTheAddressOfAPortAbove32767() {
		// 40000 does not fit a short and wraps negative, yet the ID still returns the same short.
		ID id = new ID("127.0.0.1", (short) 40000);
		assertEquals("127.0.0.1", id.getIP());
		assertEquals((short) 40000, (short) id.getPort());
	}

	@Test
	public void peerAskedSyncAnswersNullWhenNobodyListens() {
		// With nothing listening on the port, the synchronous call returns null rather than
		// throwing.
		assertNull(new Peer(0L, new TransportClient()).getIdSync("127.0.0.1", (short) 21299));
	}
}
