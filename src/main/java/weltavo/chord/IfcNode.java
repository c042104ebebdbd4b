package weltavo.chord;

//	Generic interface for a Node, Chord Peer in this particular case
public interface IfcNode {
	/**
	 * The node's 64-bit ring position.
	 */
	public Long getId();
}
