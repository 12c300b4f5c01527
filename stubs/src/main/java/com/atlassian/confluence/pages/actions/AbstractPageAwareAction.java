/* Stand-in for Confluence: an action about one page or blog post, named by the request parameter pageId. */
package com.atlassian.confluence.pages.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.spring.container.ContainerManager;

public class AbstractPageAwareAction extends ConfluenceActionSupport {
    protected PageManager pageManager = (PageManager) ContainerManager.getComponent("pageManager");
    private long pageId;
    private AbstractPage page;

    public long getPageId() {
        return pageId;
    }

    public void setPageId(long pageId) {
        this.pageId = pageId;
        page = null;
    }

    /** The page or blog post of pageId; null when there is none. */
    public AbstractPage getPage() {
        if (page == null && pageId != 0) page = pageManager.getAbstractPage(pageId);
        return page;
    }

    public void setPage(AbstractPage page) {
        this.page = page;
    }

    public Space getSpace() {
        return getPage() == null ? null : getPage().getSpace();
    }

    /** Only an existing page that the user may view can be acted on. */
    @Override
    public boolean isPermitted() {
        return getPage() != null && hasPagePermission(Permission.VIEW) && super.isPermitted();
    }

    /** Whether the user of the request has the permission on the page. */
    protected boolean hasPagePermission(Permission permission) {
        return ((PermissionManager) ContainerManager.getComponent("permissionManager")).hasPermission(getAuthenticatedUser(), permission, getPage());
    }
}
