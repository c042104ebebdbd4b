package weltavo.chord;

public class BLog {

	public static String idFormat(Long l) {
		return Long.toHexString(l);
	}
		
	public static synchronized void i(String s){
		System.out.println(s);
	}
	
}
