/* Stand-in for Confluence: watches the space (key) for the user of the request. */
package com.atlassian.confluence.mail.notification.actions;

import com.atlassian.confluence.mail.notification.NotificationManager;
import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.spring.container.ContainerManager;

public class AddSpaceNotificationAction extends AbstractSpaceAction {
    /** Only a signed-in user can watch, and only an existing space. */
    @Override
    public boolean isPermitted() {
        return getAuthenticatedUser() != null && getSpace() != null;
    }

    @Override
    public String execute() throws Exception {
        ((NotificationManager) ContainerManager.getComponent("notificationManager"))
                .addSpaceNotification(AuthenticatedUserThreadLocal.get(), getSpace());
        return SUCCESS;
    }
}
