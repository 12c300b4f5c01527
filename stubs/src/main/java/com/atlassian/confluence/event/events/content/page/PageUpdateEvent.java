/* Stand-in for Confluence: a page was saved as a new version. */
package com.atlassian.confluence.event.events.content.page;

import com.atlassian.confluence.pages.Page;

public class PageUpdateEvent extends PageEvent {
    public PageUpdateEvent(Object source, Page page) {
        super(source, page);
    }
}
