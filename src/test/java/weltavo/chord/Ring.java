package weltavo.chord;

import static org.junit.Assert.assertTrue;

import weltavo.transport.socket.TransportClient;
import weltavo.transport.socket.TransportServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Peers that a test starts on 127.0.0.1, each a ChordDHT as a phone runs it, and stops after it.
 */
public class Ring {
	private List<ChordDHT> peers = new ArrayList<ChordDHT>();

	//	a peer joined through the one at bootstrapPort (its own port: a new ring)
	public ChordDHT startPeer(int port, int bootstrapPort) {
		// ports above 32767 turn negative as short; ID keeps their bits
		ChordDHT peer = new ChordDHT("127.0.0.1", (short) port, "127.0.0.1", (short) bootstrapPort,
				new TransportServer(), new TransportClient());
		peers.add(peer);
		// false when the peer didn't start
		assertTrue(peer.startChordSync());
		return peer;
	}

	public void stop() {
		// every peer started, even in a test that failed early
		for (ChordDHT peer : peers)
			peer.stopChord();
	}

	//	puts each reply into replies: "OK argument" ("OK n" for n bytes) or "FAIL"
	public static IfcCallback into(final BlockingQueue<String> replies) {
		return new IfcCallback() {
			public void success(String command, String argument, Object data) {
				// a 5-byte avatar gives "OK 5"
				replies.offer(data instanceof byte[] ? "OK " + ((byte[]) data).length : "OK " + argument);
			}
			public void failure(Exception e, Object reason) {
				replies.offer("FAIL");
			}
		};
	}

	//	the first reply, or TIMEOUT
	public static String firstReply(BlockingQueue<String> replies) throws InterruptedException {
		String reply = replies.poll(30, TimeUnit.SECONDS);
		return reply == null ? "TIMEOUT" : reply;
	}
}
