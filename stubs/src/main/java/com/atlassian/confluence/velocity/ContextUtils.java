/* Stand-in for Confluence: helpers for Velocity contexts. */
package com.atlassian.confluence.velocity;

import org.apache.velocity.context.Context;

public class ContextUtils {
    /** Puts every value of the source context into the target context. */
    public static void putAll(Context target, Context source) {
        for (Object key : source.getKeys()) {
            target.put((String) key, source.get((String) key));
        }
    }
}
