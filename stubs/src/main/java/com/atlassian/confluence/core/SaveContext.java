/* Stand-in for Confluence: how a save of content is made (minor edit or not). */
package com.atlassian.confluence.core;

public interface SaveContext {
    boolean isMinorEdit();
}
