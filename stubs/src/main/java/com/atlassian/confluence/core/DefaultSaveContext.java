/* Stand-in for Confluence: a save context; a save is a major edit unless set otherwise. */
package com.atlassian.confluence.core;

public class DefaultSaveContext implements SaveContext {
    private boolean minorEdit;

    public boolean isMinorEdit() {
        return minorEdit;
    }

    public void setMinorEdit(boolean minorEdit) {
        this.minorEdit = minorEdit;
    }
}
