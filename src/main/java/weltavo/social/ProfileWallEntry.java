/*
 * One wall post as three strings, turned into and out of a JSON object with the keys message, date
 * and name.
 */
package weltavo.social;

import org.json.JSONException;
import org.json.JSONObject;

//	One message on a profile's wall
public class ProfileWallEntry {
	private String message;
	private String date;
	private String name;

	public ProfileWallEntry(String message, String date, String name) {
		this.message = message;
		this.date = date;
		this.name = name;
	}

	public ProfileWallEntry(String json) {
		try {
			JSONObject decode = new JSONObject(json);
			// optString gives an empty string for a missing key; text that is not JSON leaves all
			// three fields null.
			message = decode.optString("message");
			date = decode.optString("date");
			name = decode.optString("name");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getMessage() {
		return message;
	}

	public String getDate() {
		return date;
	}

	public String getName() {
		return name;
	}

	/**
	 * org.json drops a key whose value is null, so a null field is left out and reads back as an
	 * empty string.
	 */
	public JSONObject exportToJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("message", message);
			json.put("date", date);
			json.put("name", name);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
}
