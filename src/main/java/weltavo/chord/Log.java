package weltavo.chord;

public class Log {

	public static String idFormat(Long id) {
		String result = "";
		
		result += Long.toHexString(id) + "";
		
		return result;
	}
	
	public static synchronized void i(String s) {
		System.out.println(s);
	}
}
