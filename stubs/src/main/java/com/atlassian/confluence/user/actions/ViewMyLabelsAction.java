/* Stand-in for Confluence: the view of the user's own labelled content; only a signed-in user has one. */
package com.atlassian.confluence.user.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;

public class ViewMyLabelsAction extends ConfluenceActionSupport {
    @Override
    public boolean isPermitted() {
        return getAuthenticatedUser() != null;
    }
}
