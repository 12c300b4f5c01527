/* Stand-in for Confluence: what a web item's condition knows of the request: its page and space (null outside them). */
package com.atlassian.confluence.plugin.descriptor.web;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.spaces.Space;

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
}
