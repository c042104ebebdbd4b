/*
 * Sends a command with a string argument to an IP and port, either asynchronously through a
 * callback or synchronously; cclone gives each Peer its own copy.
 */
package weltavo.chord;

public interface IfcTransportClient extends Cloneable {
	public void request(String ip, Short port, String command, String argument, IfcCallback callback);
	public void request(String ip, Short port, String command, String argument, IfcCallback callback, boolean binaryResponse);
	
	public String requestSync(String ip, Short port, String command, String argument);
	
	public Object cclone();
}
