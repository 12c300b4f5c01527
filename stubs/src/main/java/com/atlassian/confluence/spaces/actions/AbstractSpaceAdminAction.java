/* Stand-in for Confluence: an action of a space's administration. */
package com.atlassian.confluence.spaces.actions;

public class AbstractSpaceAdminAction extends AbstractSpaceAction {
}
