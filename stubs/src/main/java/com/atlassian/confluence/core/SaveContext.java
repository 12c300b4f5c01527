/* Stand-in for Confluence: how a piece of content is saved. */
package com.atlassian.confluence.core;

public interface SaveContext {
}
