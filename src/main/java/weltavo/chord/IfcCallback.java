/*
 * Receives an asynchronous outcome: a success carrying the command and argument, or a failure.
 */
package weltavo.chord;

public interface IfcCallback {
	public void success(String command, String argument, Object callback);
	public void failure(Exception e, Object reason);
}
