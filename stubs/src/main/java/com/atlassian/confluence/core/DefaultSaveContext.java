/* Stand-in for Confluence: a save that is a major edit and notifies watchers unless told otherwise. */
package com.atlassian.confluence.core;

public class DefaultSaveContext implements SaveContext {
    private boolean minorEdit;
    private boolean suppressNotifications;

    public void setMinorEdit(boolean minorEdit) {
        this.minorEdit = minorEdit;
    }

    public void setSuppressNotifications(boolean suppressNotifications) {
        this.suppressNotifications = suppressNotifications;
    }
}
