/* Stand-in for Confluence: values stored by key in a context (global or one space), in memory. */
package com.atlassian.bandana;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class BandanaManager {
    private final Map<BandanaContext, Map<String, Object>> values = new HashMap<>();

    public synchronized void setValue(BandanaContext context, String key, Object value) {
        values.computeIfAbsent(context, c -> new LinkedHashMap<>()).put(key, value);
    }

    /** The value in the context; with lookUp, a missing value is looked up in the parent contexts. */
    public synchronized Object getValue(BandanaContext context, String key, boolean lookUp) {
        Map<String, Object> map = values.get(context);
        if (map != null && map.containsKey(key)) return map.get(key);
        return lookUp && context.hasParentContext() ? getValue(context.getParentContext(), key, true) : null;
    }

    public synchronized void removeValue(BandanaContext context, String key) {
        Map<String, Object> map = values.get(context);
        if (map != null) map.remove(key);
    }

    /** The keys stored in the context itself. */
    public synchronized Iterable<String> getKeys(BandanaContext context) {
        Map<String, Object> map = values.get(context);
        return map == null ? new ArrayList<>() : new ArrayList<>(map.keySet());
    }
}
