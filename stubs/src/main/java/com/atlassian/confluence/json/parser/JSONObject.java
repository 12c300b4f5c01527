/* Stand-in for Confluence: a JSON object; hands on to org.json. */
package com.atlassian.confluence.json.parser;

import java.util.Iterator;
import java.util.Map;

public class JSONObject {
    final org.json.JSONObject json;

    JSONObject(org.json.JSONObject json) {
        this.json = json;
    }

    public JSONObject() {
        this(new org.json.JSONObject());
    }

    public JSONObject(String text) throws JSONException {
        try {
            json = new org.json.JSONObject(text);
        } catch (org.json.JSONException ex) {
            throw new JSONException(ex);
        }
    }

    public JSONObject(Map<?, ?> map) {
        this(new org.json.JSONObject(map));
    }

    /** The value: a String, Number, Boolean, JSONObject or JSONArray. */
    public Object get(String key) throws JSONException {
        try {
            return wrap(json.get(key));
        } catch (org.json.JSONException ex) {
            throw new JSONException(ex);
        }
    }

    static Object wrap(Object value) {
        if (value instanceof org.json.JSONObject) return new JSONObject((org.json.JSONObject) value);
        if (value instanceof org.json.JSONArray) return new JSONArray((org.json.JSONArray) value);
        return value;
    }

    public String getString(String key) throws JSONException {
        try {
            return json.getString(key);
        } catch (org.json.JSONException ex) {
            throw new JSONException(ex);
        }
    }

    public int getInt(String key) throws JSONException {
        try {
            return json.getInt(key);
        } catch (org.json.JSONException ex) {
            throw new JSONException(ex);
        }
    }

    public JSONObject getJSONObject(String key) throws JSONException {
        try {
            return new JSONObject(json.getJSONObject(key));
        } catch (org.json.JSONException ex) {
            throw new JSONException(ex);
        }
    }

    public JSONArray getJSONArray(String key) throws JSONException {
        try {
            return new JSONArray(json.getJSONArray(key));
        } catch (org.json.JSONException ex) {
            throw new JSONException(ex);
        }
    }

    public boolean has(String key) {
        return json.has(key);
    }

    public Iterator<String> keys() {
        return json.keys();
    }

    public JSONObject put(String key, Object value) throws JSONException {
        try {
            json.put(key, value instanceof JSONObject ? ((JSONObject) value).json
                    : value instanceof JSONArray ? ((JSONArray) value).json : value);
            return this;
        } catch (org.json.JSONException ex) {
            throw new JSONException(ex);
        }
    }

    public JSONObject put(String key, boolean value) throws JSONException {
        return put(key, Boolean.valueOf(value));
    }

    public JSONObject put(String key, int value) throws JSONException {
        return put(key, Integer.valueOf(value));
    }

    public JSONObject put(String key, float value) throws JSONException {
        return put(key, Float.valueOf(value));
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
