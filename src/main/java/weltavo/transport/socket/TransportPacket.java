/*
 * Serializable message holding a command and an argument string; the object streams on both sides
 * deserialize only this class.
 */
package weltavo.transport.socket;

import java.io.Serializable;

public class TransportPacket implements Serializable {

	private static final long serialVersionUID = 4345867528064434975L;

	public String command;
	public String argument;
	
	public TransportPacket(String command, String argument ) {
		this.command = command;
		this.argument = argument;
	}
	
	@Override
	public String toString() {
		return super.toString() +" ("+command+": "+argument+")";
	}
}
