/*
 * Exception used for ring-protocol errors; toString shows the message together with the numeric
 * field.
 */
package weltavo.chord;

public class ChordException extends Exception {
	private static final long serialVersionUID = -3568332904384429229L;
	private Long n;
	private String s;
	
	ChordException(String strMessage) {
		super(strMessage);
		s = strMessage;
	}

	@Override
	public String toString() {
		return "ChordException[" + s + ":" + n + "]";
	}
}
