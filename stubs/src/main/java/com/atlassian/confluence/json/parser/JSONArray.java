/* Stand-in for Confluence: a JSON array; hands on to org.json. */
package com.atlassian.confluence.json.parser;

public class JSONArray {
    final org.json.JSONArray json;

    JSONArray(org.json.JSONArray json) {
        this.json = json;
    }

    public JSONArray(String text) throws JSONException {
        try {
            json = new org.json.JSONArray(text);
        } catch (org.json.JSONException ex) {
            throw new JSONException(ex);
        }
    }

    public int length() {
        return json.length();
    }

    public JSONObject getJSONObject(int index) throws JSONException {
        try {
            return new JSONObject(json.getJSONObject(index));
        } catch (org.json.JSONException ex) {
            throw new JSONException(ex);
        }
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
