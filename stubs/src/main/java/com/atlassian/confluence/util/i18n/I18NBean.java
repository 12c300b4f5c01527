/* Stand-in for Confluence: message texts by key, from Confluence's own keys and the plug-in's i18n resources. */
package com.atlassian.confluence.util.i18n;

import java.util.List;

public class I18NBean {
    /** The text of the key, or the key itself when no text has that key. */
    public String getText(String key) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The text of the key with {0}, {1}, ... replaced by the arguments. */
    public String getText(String key, Object[] args) {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getText(String key, List<?> args) {
        return getText(key, args == null ? null : args.toArray());
    }
}
