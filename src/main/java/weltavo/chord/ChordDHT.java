/*
 * Stores string values under case-insensitive string keys, both in a local multi-value map and
 * across a Chord ring. Each key is hashed with MD5 into a 64-bit ID. dhtStore, dhtGet and
 * dhtDelete work on three ring positions: that ID, and the ID moved forward and back by a fixed
 * offset. For each position the node asks itself, through a PeerDHT, for the successor of that
 * position, then sends the request to the peer whose decimal ID came back. storeLocal, getLocal
 * and deleteLocal read and change the map, and like the ring operations they are synchronized on
 * this object.
 */
package weltavo.chord;

import java.nio.ByteBuffer;
import java.nio.LongBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;

import org.apache.commons.collections.map.MultiValueMap;
import org.json.JSONException;
import org.json.JSONObject;

public class ChordDHT extends Chord implements IfcDHT {

	/**
	 * Maps each upper-cased key to a collection of values, so one key can hold several values;
	 * storeLocal keeps those values distinct per key.
	 */
	private MultiValueMap stor = new MultiValueMap();
	
	public ChordDHT(String myIp, Short myPort,
			String peerIp, Short peerPort,
			IfcTransportServer ts,
			IfcTransportClient tc) {
		super(myIp, myPort, peerIp, peerPort, ts, tc);
		// Seeds the map with one entry, so debugShowStoredEntries, redistribution and leaving see
		// the "test" pair even before anything else is stored.
		stor.put("test", "test");
	}
	
	/**
	 * Adds the fixed offset with wrapping long arithmetic, so positions near the top of the range
	 * continue from the bottom; for source 0 the result is 6148914691236517205.
	 */
	public static ID idPlusOneThirdOfRange(ID source) {
		long oneThirdOfLong = 6148914691236517205L;
		
		return new ID( source.getID() + oneThirdOfLong );
	}
	
	/**
	 * Subtracts the same offset, also wrapping, giving the third replica position; for source 0
	 * the result is -6148914691236517205.
	 */
	public static ID idMinusOneThirdOfRange(ID source) {
		long oneThirdOfLong = 6148914691236517205L;
		
		return new ID( source.getID() - oneThirdOfLong );
	}
	
	/**
	 * Upper-cases the key with a fixed locale before hashing, so "abc" and "ABC" map to the same
	 * ID, matching the upper-casing in the local map methods. If MD5 is unavailable, every key
	 * gets the ID -1.
	 */
	public static ID hashChord(String key) {
		ID id;
		String s = key.toUpperCase(Locale.US);
		
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.reset();
			md.update(s.getBytes(StandardCharsets.UTF_8));
			byte[] messageDigest = md.digest();
			
			//	translate the first 8 bytes to a long
			ByteBuffer bb = ByteBuffer.wrap(messageDigest);
			// The wrapped buffer is big-endian by default, so the first digest byte becomes the
			// most significant byte of the ID.
			LongBuffer lb = bb.asLongBuffer();
			
			id = new ID( lb.get() );
		} catch (NoSuchAlgorithmException e) {
			id = new ID((long)-1);
		}
		
		return id;
	}
	
	//	older hash: String.hashCode() shifted into the upper 32 bits
	public static ID hashChordOld(String key) {
        // The int hash is widened and then shifted, leaving the low 32 bits zero; for "a" (hash
        // 97) the ID is 97 << 32 = 416611827712.
        Long result = (long)(key.hashCode()) << 32;
        
        return new ID(result);
	}
	
	/**
	 *	Store value associated with a key locally.
	 */
	protected synchronized String storeLocal(String key, String value) {
		// Keys are upper-cased but not trimmed here; the ring methods trim them before sending.
		String s = key.toUpperCase(Locale.US);
		
		// Skipping a value already held under the key means repeated stores of the same pair leave
		// a single copy.
		if (!stor.containsValue(s, value))
			stor.put(s, value);
		
		return null;
	}

	/**
	 * Store JSON encoded key-value pair.
	 */
	protected synchronized String storeLocal(String keyValuePair) {
		String result;

		try {
			// Expects the JSON object built by PeerDHT.dhtStore; getString throws JSONException
			// when "key" or "value" is missing, which lands in the catch below.
			JSONObject decode = new JSONObject(keyValuePair);
			String key = decode.getString("key");
			String value = decode.getString("value");
			result = storeLocal(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
			// On malformed input the raw text is echoed back inside an error string, whereas
			// success returns null.
			result = "{error-storage:\"" + keyValuePair + "\"}";
		}

		return result;
	}

	/**
	 * Fetch the values stored under a key.
	 */
	@SuppressWarnings("unchecked")
	protected synchronized Iterator<String> getLocal(String key) {
		Iterator<String> result = null;
		String s = key.toUpperCase(Locale.US);
		// getCollection gives null when the key has no entry, so callers get a null iterator
		// rather than an empty one.
		Collection values = stor.getCollection(s);

		if (values != null)
			result = values.iterator();

		return result;
	}

	/**
	 * Delete all values stored under a key.
	 */
	protected synchronized String deleteLocal(String key) {
		String s = key.toUpperCase(Locale.US);
		// Drops the key together with all of its values.
		stor.remove(s);
		
		return null;
	}

	protected synchronized String deleteLocal(String key, String value) {
		String s = key.toUpperCase(Locale.US);
		// Removes only this value from the key's collection and leaves the other values under the
		// key.
		stor.remove(s, value);
		
		return null;
	}
	
	@Override
	public synchronized ID dhtStore(String key, String value, final IfcCallback finalCallback) {
		// The three lookups run asynchronously and each store reports to finalCallback, so it can
		// be called up to three times, once per replica position. The returned ID is the hash of
		// the trimmed key and is known before any reply arrives.
		dhtStore2(key.trim(), value, finalCallback);
		dhtStore3(key.trim(), value, finalCallback);

		return dhtStore1(key.trim(), value, finalCallback);
	}

	/**
	 * Stores at the successor of the key's own hash; dhtStore2 and dhtStore3 differ only in the
	 * shifted position they look up.
	 */
	private synchronized ID dhtStore1(final String key, final String value, final IfcCallback finalCallback) {
		//	find successor Peer for the key
		PeerDHT peer = new PeerDHT( this.getId(), tcPattern );
		ID keyHash = hashChord( key );
		// The reply argument holds the responsible peer's ID in decimal; that peer then receives
		// the JSON-encoded pair.
		peer.findSuccessor( keyHash.getID(), this.getId(), new IfcCallback() {
			
			@Override
			public void success(String command, String argument, Object callback) {
				ID storagePeerID = new ID(Long.valueOf(argument));
				
				PeerDHT storagePeer = new PeerDHT(storagePeerID.getID(), tcPattern );
				storagePeer.dhtStore(key, value, finalCallback);
			}
			
			@Override
			public void failure(Exception e, Object reason) {
				finalCallback.failure(e, reason);
			}
		} );
		
		// The hash is recomputed here rather than returning the lookup position, so all three
		// store methods return the same ID.
		return hashChord( key );
	}

	private synchronized ID dhtStore2(final String key, final String value, final IfcCallback finalCallback) {
		//	find successor Peer for the key
		PeerDHT peer = new PeerDHT( this.getId(), tcPattern );
		// Second replica: the key hash moved forward by the fixed offset.
		ID keyHash = idPlusOneThirdOfRange( hashChord( key ) );
		peer.findSuccessor( keyHash.getID(), this.getId(), new IfcCallback() {
			
			@Override
			public void success(String command, String argument, Object callback) {
				ID storagePeerID = new ID(Long.valueOf(argument));
				
				PeerDHT storagePeer = new PeerDHT(storagePeerID.getID(), tcPattern );
				storagePeer.dhtStore(key, value, finalCallback);
			}
			
			@Override
			public void failure(Exception e, Object reason) {
				finalCallback.failure(e, reason);
			}
		} );
		
		return hashChord( key );
	}

	private synchronized ID dhtStore3(final String key, final String value, final IfcCallback finalCallback) {
		//	find successor Peer for the key
		PeerDHT peer = new PeerDHT( this.getId(), tcPattern );
		// Third replica: the key hash moved back by the fixed offset.
		ID keyHash = idMinusOneThirdOfRange( hashChord( key ) );
		peer.findSuccessor( keyHash.getID(), this.getId(), new IfcCallback() {
			
			@Override
			public void success(String command, String argument, Object callback) {
				ID storagePeerID = new ID(Long.valueOf(argument));
				
				PeerDHT storagePeer = new PeerDHT(storagePeerID.getID(), tcPattern );
				storagePeer.dhtStore(key, value, finalCallback);
			}
			
			@Override
			public void failure(Exception e, Object reason) {
				finalCallback.failure(e, reason);
			}
		} );
		
		return hashChord( key );
	}

	//	try the three replica positions in turn until one succeeds
	@Override
	public synchronized ID dhtGet(final String key, final IfcCallback finalCallback) {
		// Fallback happens only on failure: any successful reply ends the chain, whatever its
		// argument. finalCallback gets exactly one success, or, once all three positions fail, the
		// failure from the third.
		return dhtGet1(key.trim(), new IfcCallback() {
			@Override
			public void success(String command, String argument, Object callback) {
				finalCallback.success(command, argument, callback);
			}
			
			@Override
			public void failure(Exception e, Object reason) {
				dhtGet2(key.trim(), new IfcCallback() {
					@Override
					public void success(String command, String argument, Object callback) {
						finalCallback.success(command, argument, callback);
					}
					
					@Override
					public void failure(Exception e, Object reason) {
						dhtGet3(key.trim(), new IfcCallback() {
							@Override
							public void success(String command, String argument, Object callback) {
								finalCallback.success(command, argument, callback);
							}
							
							@Override
							public void failure(Exception e, Object reason) {
								finalCallback.failure(e, reason);
							}
						} );
					}
				} );
			}
		} );
	}
	
	public synchronized ID dhtGet1(final String key, final IfcCallback finalCallback) {
		//	find successor Peer for the key
		PeerDHT peer = new PeerDHT( this.getId(), tcPattern );
		ID keyHash = hashChord( key );
		peer.findSuccessor( keyHash.getID(), this.getId(), new IfcCallback() {
			
			@Override
			public void success(String command, String argument, Object callback) {
				//	retrieve from the storage peer
				ID storagePeerID = new ID(Long.valueOf(argument));
				
				PeerDHT storagePeer = new PeerDHT(storagePeerID.getID(), tcPattern );
				// The storage peer's answer goes straight to the wrapper built in dhtGet, so a
				// failure here also moves dhtGet on to the next position.
				storagePeer.dhtGet(key, finalCallback);
			}
			
			@Override
			public void failure(Exception e, Object reason) {
				finalCallback.failure(e, reason);
			}
		} );
		
		return hashChord( key );
	}

	public synchronized ID dhtGet2(final String key, final IfcCallback finalCallback) {
		//	find successor Peer for the key
		PeerDHT peer = new PeerDHT( this.getId(), tcPattern );
		ID keyHash = idPlusOneThirdOfRange( hashChord( key ) );
		peer.findSuccessor( keyHash.getID(), this.getId(), new IfcCallback() {
			
			@Override
			public void success(String command, String argument, Object callback) {
				//	retrieve from the storage peer
				ID storagePeerID = new ID(Long.valueOf(argument));
				
				PeerDHT storagePeer = new PeerDHT(storagePeerID.getID(), tcPattern );
				storagePeer.dhtGet(key, finalCallback);
			}
			
			@Override
			public void failure(Exception e, Object reason) {
				finalCallback.failure(e, reason);
			}
		} );
		
		return hashChord( key );
	}

	public synchronized ID dhtGet3(final String key, final IfcCallback finalCallback) {
		//	find successor Peer for the key
		PeerDHT peer = new PeerDHT( this.getId(), tcPattern );
		ID keyHash = idMinusOneThirdOfRange( hashChord( key ) );
		peer.findSuccessor( keyHash.getID(), this.getId(), new IfcCallback() {
			
			@Override
			public void success(String command, String argument, Object callback) {
				//	retrieve from the storage peer
				ID storagePeerID = new ID(Long.valueOf(argument));
				
				PeerDHT storagePeer = new PeerDHT(storagePeerID.getID(), tcPattern );
				storagePeer.dhtGet(key, finalCallback);
			}
			
			@Override
			public void failure(Exception e, Object reason) {
				finalCallback.failure(e, reason);
			}
		} );
		
		return hashChord( key );
	}

	@Override
	public synchronized ID dhtDelete(final String key, final IfcCallback finalCallback) {
		//	find successor Peer for each replica of the key, where dhtStore put them
		PeerDHT peer = new PeerDHT( this.getId(), tcPattern );
		// Trimmed as in dhtStore, so the hashed positions match where the pair was stored.
		ID keyHash = hashChord( key.trim() );
		// Looks up the same three positions that dhtStore uses. Each responsible peer removes
		// every value under the key, and finalCallback hears from each of them separately.
		for (ID replicaHash : new ID[] { keyHash, idPlusOneThirdOfRange( keyHash ), idMinusOneThirdOfRange( keyHash ) })
			peer.findSuccessor( replicaHash.getID(), this.getId(), new IfcCallback() {
			
				@Override
				public void success(String command, String argument, Object callback) {
					//	delete from the storage peer
					ID storagePeerID = new ID(Long.valueOf(argument));
				
					PeerDHT storagePeer = new PeerDHT(storagePeerID.getID(), tcPattern );
					storagePeer.dhtDelete(key.trim(), finalCallback);
				}
			
				@Override
				public void failure(Exception e, Object reason) {
					finalCallback.failure(e, reason);
				}
			} );
		
		return keyHash;
	}

	/**
	 * Returns the map itself, not a copy, and does so without taking this object's lock.
	 */
	public MultiValueMap getLocalStorage() {
		return stor;
	}

	/**
	 * Re-store every local entry into the DHT, so that a newly joined
	 * peer can take over the entries it is now responsible for.
	 */
	public synchronized void redistributeLocalStorage(ID caller) {
		// Each value goes back through dhtStore, which issues three lookups per value. The local
		// entries stay in place, and the empty callbacks drop every result.
		Iterator<String> enu = stor.keySet().iterator();
		while (enu.hasNext()) {
			String keyNow = enu.next();
			Iterator<String> vals = stor.getCollection(keyNow).iterator();
			while (vals.hasNext()) {
				dhtStore(keyNow, vals.next(), new IfcCallback() {
					@Override
					public void success(String command, String argument,
							Object callback) {
					}

					@Override
					public void failure(Exception e, Object reason) {
					}
				});

			}
		}
	}

	public synchronized void onLeaveDHT() {
		//	move all local storage to successor
		if (this.getSuccessor() != null) {
			PeerDHT succ = new PeerDHT(this.getSuccessor().getID(), tcPattern);

			Iterator<String> enu = stor.keySet().iterator();
			while (enu.hasNext()) {
				String keyNow = enu.next();
				Iterator<String> vals = stor.getCollection(keyNow).iterator();
				while (vals.hasNext()) {
					succ.dhtStore(keyNow, vals.next(), new IfcCallback() {
						@Override
						public void success(String command, String argument,
								Object callback) {
						}

						@Override
						public void failure(Exception e, Object reason) {
						}
					});
				}
			}
		}
	}
	
	/**
	 * Appends "KEY:value, " for every value; with only the constructor's entry, the result is
	 * "test:test, ".
	 */
	public synchronized String debugShowStoredEntries() {
		String result = "";
		
		Iterator<String> enu = stor.keySet().iterator();
		while (enu.hasNext()) {
			String keyNow = enu.next();
			Iterator<String> vals = stor.getCollection(keyNow).iterator();
			while (vals.hasNext()) {
				result = result + keyNow + ":" + vals.next() + ", ";
			}
		}
		
		return result;
	}
}
