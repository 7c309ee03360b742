package standins;

import static standins.WebApi.object;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The web API stand-in's data and its answers, one method a command. Tables are the seed file's
 * arrays of JSON objects; the commands read and change them in place.
 */
class Warehouse {

    final JSONArray users, suppliers, items, locations;

    Warehouse(JSONObject seed) throws JSONException {
        users = seed.getJSONArray("users");
        suppliers = seed.getJSONArray("suppliers");
        items = seed.getJSONArray("items");
        locations = seed.getJSONArray("locations");
    }

    String answer(JSONObject request) throws JSONException {
        String cmd = request.getString("cmd");
        switch (cmd) {
            case "search":
                return search(request).toString();
            case "SUPPLIER":
                return suppliers.toString();
            case "ITEM":
                return items.toString();
            case "LOCATION":
                return locations.toString();
            case "CATEGORY":
                return categories().toString();
            default:
                throw new IllegalArgumentException("unknown cmd " + cmd);
        }
    }

    /** users.php: the user with that id and password, none when either is wrong. */
    private JSONArray search(JSONObject request) throws JSONException {
        JSONArray found = new JSONArray();
        for (JSONObject user : all(users)) {
            if (user.getString("id").equals(request.getString("user_id"))
                    && user.getString("password").equals(request.getString("password"))) {
                found.put(user);
            }
        }
        return found;
    }

    private JSONArray categories() throws JSONException {
        List<String> seen = new ArrayList<>();
        JSONArray categories = new JSONArray();
        for (JSONObject item : all(items)) {
            String category = item.getString("category");
            if (!seen.contains(category)) {
                seen.add(category);
                categories.put(object("category", category));
            }
        }
        return categories;
    }

    static List<JSONObject> all(JSONArray table) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (int i = 0; i < table.length(); i++) {
            rows.add(table.getJSONObject(i));
        }
        return rows;
    }
}
