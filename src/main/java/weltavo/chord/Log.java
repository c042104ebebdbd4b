/*
 * Prints log lines to standard output one at a time and formats IDs as hex.
 */
package weltavo.chord;

public class Log {

	public static String idFormat(Long id) {
		return Long.toHexString(id);
	}
	
	public static synchronized void i(String s) {
		System.out.println(s);
	}
}
