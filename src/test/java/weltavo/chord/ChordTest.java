package weltavo.chord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import weltavo.transport.socket.TransportClient;
import weltavo.transport.socket.TransportServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class ChordTest {
	private List<ChordDHT> peers = new ArrayList<ChordDHT>();

	@After
	public void stopPeers() {
		for (ChordDHT peer : peers)
			peer.stopChord();
	}

	private ChordDHT startPeer(int port, int bootstrapPort) {
		ChordDHT peer = new ChordDHT("127.0.0.1", (short) port, "127.0.0.1", (short) bootstrapPort,
				new TransportServer(), new TransportClient());
		peers.add(peer);
		assertTrue(peer.startChordSync());
		return peer;
	}

	//	the first reply of a DHT call: "OK value" or "FAIL"
	private static String firstReply(BlockingQueue<String> replies) throws InterruptedException {
		String reply = replies.poll(30, TimeUnit.SECONDS);
		return reply == null ? "TIMEOUT" : reply;
	}

	private static IfcCallback into(final BlockingQueue<String> replies) {
		return new IfcCallback() {
			public void success(String command, String argument, Object callback) {
				replies.offer("OK " + argument);
			}
			public void failure(Exception e, Object reason) {
				replies.offer("FAIL");
			}
		};
	}

	@Test
	public void intervalsWrapAroundTheRing() {
		assertTrue(Chord.sphereIntervalBelongRightClosed(20L, 10L, 20L));
		assertFalse(Chord.sphereIntervalBelongRightClosed(10L, 10L, 20L));
		assertTrue(Chord.sphereIntervalBelongRightClosed(5L, 30L, 10L));
		assertTrue(Chord.sphereIntervalBelongRightClosed(-5L, 30L, 10L));
		assertFalse(Chord.sphereIntervalBelongRightClosed(20L, 30L, 10L));
		assertFalse(Chord.sphereIntervalBelongOpen(20L, 10L, 20L));
		assertTrue(Chord.sphereIntervalBelongOpen(40L, 30L, 10L));
		assertFalse(Chord.sphereIntervalBelongOpen(10L, 30L, 10L));
	}

	@Test
	public void threePeersJoinInRingOrderAndFindKeysOfEachOther() throws Exception {
		ChordDHT a = startPeer(21200, 21200);
		ChordDHT b = startPeer(21210, 21200);
		ChordDHT c = startPeer(21220, 21210);
		List<ChordDHT> ring = new ArrayList<ChordDHT>(peers);
		ring.sort((x, y) -> x.getId().compareTo(y.getId()));
		long deadline = System.currentTimeMillis() + 40000;
		boolean ordered = false;
		while (!ordered && System.currentTimeMillis() < deadline) {
			Thread.sleep(500);
			ordered = true;
			for (int i = 0; i < 3; i++) {
				ChordDHT next = ring.get((i + 1) % 3);
				ordered &= next.getId().equals(ring.get(i).getSuccessor().getID())
						&& ring.get(i).getId().equals(next.getPredecessor());
			}
		}
		assertTrue(a.debugInfo() + b.debugInfo() + c.debugInfo(), ordered);

		BlockingQueue<String> stored = new ArrayBlockingQueue<String>(10);
		a.dhtStore("Some Name", "127.0.0.1:21201", into(stored));
		assertEquals("OK null", firstReply(stored));
		BlockingQueue<String> found = new ArrayBlockingQueue<String>(10);
		c.dhtGet("some name", into(found));
		assertEquals("OK 127.0.0.1:21201", firstReply(found));

		BlockingQueue<String> missing = new ArrayBlockingQueue<String>(10);
		b.dhtGet("Nobody", into(missing));
		assertEquals("FAIL", firstReply(missing));
	}
}
