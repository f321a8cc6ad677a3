/*
 * Screens server responses: getJSON passes a body through only when its first value is a JSON
 * object or array.
 */
package co.raldalin.app.utils;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ResponseHelper {
    private Context context;

    public ResponseHelper(Context context) {
        this.context = context;
    }

    // Returns the trimmed body when it is a JSON object or array, else null.
    public String getJSON(String body) {
        String json = body.trim();
        try {
            // nextValue parses only the first value; a bare string or number is not a container,
            // so it yields null.
            Object value = new JSONTokener(json).nextValue();
            if (value instanceof JSONObject || value instanceof JSONArray) {
                return json;
            }
        } catch (JSONException e) {
            // Malformed or empty input ends up here and falls through to null.
            e.printStackTrace();
        }
        return null;
    }
}
