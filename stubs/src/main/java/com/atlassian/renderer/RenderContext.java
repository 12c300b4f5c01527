/* Stand-in for Confluence: the context of one rendering. */
package com.atlassian.renderer;

public class RenderContext {
}
