/*
 * Holds process-wide settings that BCAService persists as config.json: exportToJson writes the
 * three mutable fields, and importFromJson restores whichever of them are present.
 * republishTimePeriodMs is constant and is not persisted.
 */
package weltavo.bca;

import org.json.JSONException;
import org.json.JSONObject;

public class Config {
	/**
	 * Set only by a successful import, so it stays false on a first run, when defaults are written
	 * instead.
	 */
	private static boolean loaded = false;
	public static String lastSearchText;
	public static Boolean publishProfileOnStartup = false;
	public static Boolean publishProfileNamesOnStartup = false;
	public static final Long republishTimePeriodMs = 30000L;
	
	public static boolean isLoaded()
	{
		return loaded;
	}
	
	public static String exportToJson()
	{
		JSONObject json = new JSONObject();
		try {
			json.accumulate("lastSearchText", lastSearchText);
			json.accumulate("publishProfileOnStartup", publishProfileOnStartup);
			json.accumulate("publishProfileNamesOnStartup",publishProfileNamesOnStartup);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}
	
	public static boolean importFromJson(String str)
	{
		try {
			JSONObject json = new JSONObject(str);
			// A missing key yields null, while a missing boolean key leaves the current value in
			// place.
			lastSearchText=json.optString("lastSearchText", null);
			if (json.has("publishProfileOnStartup"))
				publishProfileOnStartup=json.getBoolean("publishProfileOnStartup");
			if (json.has("publishProfileNamesOnStartup"))
				publishProfileNamesOnStartup=json.getBoolean("publishProfileNamesOnStartup");
		} catch (JSONException e) {
			e.printStackTrace();
			// On a parse error it returns false and leaves loaded unchanged; fields assigned
			// before the error keep their new values.
			return false;
		}
		loaded=true;
		return true;
	}
}
