/* Stand-in for Confluence: the base of web item conditions; the host asks it per request with the request's context. */
package com.atlassian.confluence.plugin.descriptor.web.conditions;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;

import java.util.Map;

public abstract class BaseConfluenceCondition {
    public static final String CONTEXT_KEY = "webInterfaceContext";

    /** The host's call: the context map holds the request's WebInterfaceContext. */
    public boolean shouldDisplay(Map<String, Object> context) {
        return shouldDisplay((WebInterfaceContext) context.get(CONTEXT_KEY));
    }

    protected abstract boolean shouldDisplay(WebInterfaceContext context);
}
