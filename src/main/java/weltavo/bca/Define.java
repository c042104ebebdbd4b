package weltavo.bca;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Define {

	//	the current date and time, as wall entries show it
	public static String getNowTimeString() {
		// A new formatter on each call, since SimpleDateFormat is not thread-safe. Locale.US keeps
		// the digits ASCII on any device.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}
}
