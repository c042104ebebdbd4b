/*
 * Adds key-value requests to Peer: dhtRedistribute, dhtStore, dhtGet and dhtDelete each send one
 * command to the node packed in the peer ID. Each checks that the reply echoes its command name
 * and otherwise reports a ChordException failure; transport failures are printed and passed on.
 * dhtStore wraps the pair as a JSON object with key and value fields, the form that
 * ChordDHT.storeLocal(String) decodes, while get and delete send the bare key.
 */
package weltavo.chord;

import org.json.JSONException;
import org.json.JSONObject;

public class PeerDHT extends Peer {

	public PeerDHT(Long id, IfcTransportClient tc) {
		super(id, tc);
	}

	/**
	 * Ask this node to redistribute its local dht storage - move to the
	 * given ID if necessary.
	 */
	public void dhtRedistribute(ID shareWith, final IfcCallback callback ) {
		// The target ID travels as the argument in decimal.
		tc.request(peerID.getIP(), peerID.getPort(),
				"dhtRedistribute", shareWith.getID().toString(), new IfcCallback() {
			
			@Override
			public void failure(Exception e, Object reason) {
				e.printStackTrace();
				callback.failure(e, reason);
			}
			
			@Override
			public void success(String command, String argument, Object cb) {
				if (command.equals("dhtRedistribute"))
					callback.success(command, argument, null);
				else
					callback.failure(new ChordException("Peer wrong response"), null);
			}
		} );
	}

	public void dhtStore(String key, String value, final IfcCallback callback) {
		JSONObject json = new JSONObject();
		try {
			// On a fresh object, accumulate simply sets each field; a JSONException here is only
			// printed, and the request is still sent with whatever fields were set.
			json.accumulate("key", key);
			json.accumulate("value", value);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
        String encodedKeyValuePair = json.toString();
		tc.request(peerID.getIP(),
				peerID.getPort(),
				"dhtStore",
				encodedKeyValuePair,
				new IfcCallback() {

			@Override
			public void failure(Exception e, Object reason) {
				e.printStackTrace();
				callback.failure(e, reason);
			}

			@Override
			public void success(String command, String argument, Object cb) {
				if (command.equals("dhtStore"))
					callback.success(command, argument, null);
				else
					callback.failure(new ChordException("Peer wrong response"), null);
			}

		} );
	}

	public void dhtGet(String key, final IfcCallback callback) {
		tc.request(peerID.getIP(),
				peerID.getPort(),
				"dhtGet",
				key,
				new IfcCallback() {

			@Override
			public void failure(Exception e, Object reason) {
				e.printStackTrace();
				callback.failure(e, reason);
			}

			@Override
			public void success(String command, String argument, Object cb) {
				if (command.equals("dhtGet")) {
					// Logs every returned value before handing it on.
					Log.i("peer.dhtGet: " + argument);
					callback.success(command, argument, null);
				} else
					callback.failure(new ChordException("Peer wrong response"), null);
			}

		} );
	}

	public void dhtDelete(String key, final IfcCallback callback) {
		tc.request(peerID.getIP(),
			peerID.getPort(),
			"dhtDelete",
			key,
			new IfcCallback() {

			@Override
			public void failure(Exception e, Object reason) {
				e.printStackTrace();
				callback.failure(e, reason);
			}

			@Override
			public void success(String command, String argument, Object cb) {
				if (command.equals("dhtDelete"))
					callback.success(command, argument, null);
				else
					callback.failure(new ChordException("Peer wrong response"), null);
			}

		} );
	}
}
