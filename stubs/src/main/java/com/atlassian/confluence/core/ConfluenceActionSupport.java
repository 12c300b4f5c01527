/* Stand-in for Confluence: the base of Confluence's actions; texts come from the i18n bean (component "i18NBean"). */
package com.atlassian.confluence.core;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.user.User;
import com.opensymphony.xwork.ActionSupport;

public class ConfluenceActionSupport extends ActionSupport {
    protected I18NBean getI18n() {
        return (I18NBean) ContainerManager.getComponent("i18NBean");
    }

    @Override
    public String getText(String key) {
        return getI18n().getText(key);
    }

    /** Adds the text of the key, with {0}, {1}, ... replaced by the arguments, as an action error. */
    public void addActionError(String key, Object... args) {
        addActionError(getI18n().getText(key, args));
    }

    /** Whether the user may run the action at all; the host answers "notpermitted" when not. */
    public boolean isPermitted() {
        return true;
    }

    /** The user of the request; null for anonymous. */
    public User getAuthenticatedUser() {
        return AuthenticatedUserThreadLocal.get();
    }
}
