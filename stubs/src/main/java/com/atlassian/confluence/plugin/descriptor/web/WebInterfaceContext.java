/* Stand-in for Confluence: what a web item's condition knows of the request: its page and space (null outside them). */
package com.atlassian.confluence.plugin.descriptor.web;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.atlassian.confluence.spaces.Space;

import java.util.HashMap;
import java.util.Map;

public class WebInterfaceContext {
    private final Space space;
    private final AbstractPage page;

    public WebInterfaceContext(Space space, AbstractPage page) {
        this.space = space;
        this.page = page;
    }

    public Space getSpace() {
        return space;
    }

    public AbstractPage getPage() {
        return page;
    }

    /** The context as web items and their conditions get it: this context, the space and the page. */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put(BaseConfluenceCondition.CONTEXT_KEY, this);
        map.put("space", space);
        map.put("page", page);
        return map;
    }
}
