/*
 * Packs a peer's address into a 64-bit ID: random bits in the top 16, the IPv4 address in bits 16
 * to 47, and the port in the low 16 bits. getIP and getPort read those fields back, so a Peer can
 * be reached from its ID alone.
 */
package weltavo.chord;

import java.util.Random;

public class ID {
	private Long idData;
	
	public ID(String ip, Short port) {
		Random r = new Random();
		r.setSeed(System.currentTimeMillis());
		Integer rand = r.nextInt();
		// Only the low 16 bits of the random int survive the shift into the top of the long.
		idData = Math.abs(rand.longValue() << 48);
		idData += (long) encodeIP(ip) << 16;
		idData += encodePort(port);
	}

	public ID(Long id) {
		idData = id;
	}
	
	public Long getID() {
		return idData;
	}
	
	public String getIP() {
		String result = "";
		Long ipByte;
		Long mask = (long) 255;
		
		//	IP in ID: bits 16..47
		ipByte = (idData >> 40) & mask;
		result += ipByte.toString() + ".";
		
		ipByte = (idData >> 32) & mask;
		result += ipByte.toString() + ".";
		
		ipByte = (idData >> 24) & mask;
		result += ipByte.toString() + ".";
		
		ipByte = (idData >> 16) & mask;
		result += ipByte.toString();

		return result;
	}

	public Short getPort() {
		return (short) (idData & 0x0000FFFF);
	}

	public boolean isValid() {
		return true;
	}
	
	@Override
	public String toString() {
		return Long.toHexString(idData);
	}
	
	/**
	 * Each of the four dot-separated parts fills one byte, first part highest; any other number of
	 * parts encodes as -1.
	 */
	private int encodeIP(String ip) {
		Integer result = 0;
		
		String[] tokens = ip.split("[.]");
		if (tokens.length != 4)
			return -1;
		
		result += Integer.valueOf(tokens[0]) << 24;
		result += Integer.valueOf(tokens[1]) << 16;
		result += Integer.valueOf(tokens[2]) << 8;
		result += Integer.valueOf(tokens[3]) << 0;
		
		return result;
	}
	
	private int encodePort(Short port) {
		int result = port & 0xFFFF;
		
		return result;
	}
	
	public String debugInfo() {
		String result = "";
		
		result += "ID: " + this.toString() + "\n";
		result += "IP: " + this.getIP() + "\n";
		result += "Port: " + this.getPort() + "\n";
		result += "max: " + Long.MAX_VALUE + "\n";
		
		return result;
	}
}
