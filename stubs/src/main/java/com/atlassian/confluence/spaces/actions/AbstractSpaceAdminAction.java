/* Stand-in for Confluence: an action of a space's administration; only a user who administers the space may run it. */
package com.atlassian.confluence.spaces.actions;

import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.spring.container.ContainerManager;

public class AbstractSpaceAdminAction extends AbstractSpaceAction {
    @Override
    public boolean isPermitted() {
        return getSpace() != null && ((PermissionManager) ContainerManager.getComponent("permissionManager"))
                .hasPermission(getAuthenticatedUser(), Permission.ADMINISTER, getSpace());
    }
}
