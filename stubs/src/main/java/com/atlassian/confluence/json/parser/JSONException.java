/* Stand-in for Confluence: a JSON text that cannot be read, or a value that is missing or of another type. */
package com.atlassian.confluence.json.parser;

public class JSONException extends Exception {
    public JSONException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
