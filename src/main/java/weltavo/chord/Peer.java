/*
 * Represents a remote Chord node and turns each ring operation into a transport request to the IP
 * and port packed in its ID. One constructor builds it from a known ID with its own clone of the
 * transport client. The other learns the ID by asking the node at an address, and getId returns
 * null until that reply arrives. findSuccessor follows findSuccessorNotFound replies from peer to
 * peer, creating a new Peer for each hop. The Sync variants block and return null when the
 * transport gives no reply.
 */
package weltavo.chord;

public class Peer {
	protected IfcTransportClient tc;
	protected ID peerID;
	protected String address;
	protected Short port;
	
	public Peer(Long id, IfcTransportClient tc) {
		peerID = new ID(id);
		this.tc = (IfcTransportClient) tc.cclone();
	}

	public Peer(String address, Short port, final IfcCallback callback, IfcTransportClient tc) {
		this.tc = tc;
		this.address = address;
		this.port = port;
		// Any reply other than getId counts as failure, and a transport failure is reported with
		// "address:port" as the reason.
		tc.request(this.address, this.port, "getId", "", new IfcCallback() {
			@Override
			public void success(String command, String argument, Object cb) {
				if (command.equals("getId")) {
					peerID = new ID(Long.valueOf(argument));
					callback.success(command, argument, null);
				} else
					callback.failure(new ChordException("Peer wrong response"), command);
			}
			
			@Override
			public void failure(Exception e, Object reason) {
				callback.failure(new ChordException("Failed to connect"), Peer.this.address + ":" + Peer.this.port);
			}
		});
		
	}

	public Long getId() {
		return peerID == null ? null : peerID.getID();
	}

	public void getId(String address, Short port, IfcCallback callback) {
		this.tc.request( address, port, "getId", "", callback );
	}
	
	public Long getIdSync(String address, Short port) {
		String r = tc.requestSync(address, port, "getId", "");
		Long result = (r == null ? null : Long.valueOf(r));
		
		return result;
	}

	/**
	 * Ask this node to find the successor of <id>
	 */
	public void findSuccessor(final Long id, final Long callerId, final IfcCallback finalCallback ) {
		// Captured so that a failure reports which peer the request was sent to.
		final Long lastCalledPeerID = peerID.getID();
		tc.request(peerID.getIP(), peerID.getPort(), "findSuccessor",
				id.toString(),
				new IfcCallback() {
			
			@Override
			public void failure(Exception e, Object c) {
				finalCallback.failure(e, lastCalledPeerID);
			}

			public void success(String command, String argument, Object cb) {
				// There are three reply kinds: findSuccessor passes straight through,
				// findSuccessorNotFound starts another hop, and any other command becomes a
				// success naming this peer.
				if (command.equals("findSuccessor"))
					finalCallback.success(command, argument, null);
				else if (command.equals("findSuccessorNotFound")) {
					//	not found here: after a short pause, ask the best candidate so far
					try {
						// Sleeps on the thread delivering the reply, delaying each hop by half a
						// second.
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// The argument carries the best candidate's ID in decimal.
					final Long bestIdSoFar = Long.valueOf(argument);

					Peer delegate = new Peer(bestIdSoFar, (IfcTransportClient) tc.cclone());

					//	when the best candidate is the caller itself, answer with this peer
					if (bestIdSoFar.equals(callerId))
						finalCallback.success("findSuccessor", peerID.getID().toString(), null);
					else
						delegate.findSuccessor(id, peerID.getID(), new IfcCallback() {
							@Override
							public void success(String command, String argument, Object callback) {
								finalCallback.success(command, argument, null);
							}
							
							@Override
							public void failure(Exception e, Object reason) {
								finalCallback.failure(e, bestIdSoFar);
							}
						});
				} else
					finalCallback.success(command, peerID.getID().toString(), null);
			}
		} );
	}
	
	/**
	 * Ask this node to find the closest preceding node for <id>
	 */
	public void closestPrecedingNode(Long id, IfcCallback callback) {
		tc.request(peerID.getIP(), peerID.getPort(), "closestPrecedingNode", id.toString(), callback);
	}
	
	/**
	 * Ask this node to find the closest preceding node for <id>
	 */
	public Long closestPrecedingNodeSync(Long id) {
		// Blocks until the reply arrives; Long.valueOf throws NumberFormatException if the reply
		// is not a decimal number.
		String r = tc.requestSync(peerID.getIP(), peerID.getPort(), "closestPrecedingNode", id.toString());
		
		Long result = null;
		
		if (r != null)
			result = Long.valueOf(r);
		
		return result;
	}
	
	public void cNotify(Long id, IfcCallback callback) {
		tc.request(peerID.getIP(), peerID.getPort(), "cNotify", id.toString(), callback);
	}

	public void ping(IfcCallback callback) {
		tc.request(peerID.getIP(), peerID.getPort(), "ping", "", callback);
	}

	public void getPredecessor(IfcCallback callback) {
		tc.request(peerID.getIP(), peerID.getPort(), "getPredecessor", "", callback);
	}
	
	public Long getPredecessorSync() {
		String r;
		Long result;
		
		r = tc.requestSync(peerID.getIP(), peerID.getPort(), "getPredecessor", "");
		// Logs the raw reply, including null.
		Log.i("getPredSync:" + r);

		if (r != null)
			result = Long.valueOf(r);
		else
			result = null;
		
		return result;
	}

	/**
	 * Returns the cached ID without contacting the node.
	 */
	public ID getPeerIdOffline() {
		return peerID;
	}
}
