/*
 * Reads typed properties from an org.json JSONObject, returning a caller-supplied default instead
 * of throwing. Each getter wraps the lookup in a catch-all, so a missing key, a null object or a
 * failed conversion all yield the default.
 */
package com.velvivel.remoteviewcore;

import org.json.JSONArray;
import org.json.JSONObject;

class Util {
    // ==========================================================
    // Constants
    // ==========================================================

    private final static String TAG = Util.class.getSimpleName();

    // ==========================================================
    // Methods
    // ==========================================================

    public static String getJsonObjectString(JSONObject obj, String propName, String defaultValue) {
        try {
            // For a missing property, get throws JSONException rather than returning null, so that
            // case reaches the catch below and returns defaultValue.
            if (obj.get(propName) != null) {
                return obj.getString(propName);
            } else {
                return defaultValue;
            }
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Boxed Boolean, so a caller may pass null as the default to tell "absent" apart from false.
     */
    public static Boolean getJsonObjectBool(JSONObject obj, String propName, Boolean defaultValue) {
        try {
            return obj.getBoolean(propName);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static int getJsonObjectInt(JSONObject obj, String propName, int defaultValue) {
        try {
            if (obj.get(propName) != null) {
                return obj.getInt(propName);
            } else {
                return defaultValue;
            }
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static JSONArray getJsonObjectArray(JSONObject obj, String propName, JSONArray defaultValue) {
        try {
            // The array is looked up twice; a missing key or a value that is not an array throws
            // and falls through to defaultValue.
            if (obj.getJSONArray(propName) != null) {
                return obj.getJSONArray(propName);
            } else {
                return defaultValue;
            }
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
