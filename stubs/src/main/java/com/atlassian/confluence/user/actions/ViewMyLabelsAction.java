/* Stand-in for Confluence: the view of the user's own labelled content. */
package com.atlassian.confluence.user.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;

public class ViewMyLabelsAction extends ConfluenceActionSupport {
}
