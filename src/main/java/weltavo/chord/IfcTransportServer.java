/*
 * Starts a service on a port with a callback, stops it, and clones itself.
 */
package weltavo.chord;

public interface IfcTransportServer extends Cloneable {
	public boolean startService(Short port, IfcCallback callback);
	
	public boolean stopService();
	
	public Object cclone();
}
