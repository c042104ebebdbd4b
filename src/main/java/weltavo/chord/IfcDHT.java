package weltavo.chord;

//	DHT 'wrapper'
//	to the chord protocol
public interface IfcDHT {
	/**
	 * Each returns the key's primary ring ID; results arrive later through the callback.
	 */
	public ID dhtStore(String key, String value, IfcCallback callback);
	
	public ID dhtDelete(String key, IfcCallback callback);
	
	public ID dhtGet(String key, IfcCallback callback);
}
