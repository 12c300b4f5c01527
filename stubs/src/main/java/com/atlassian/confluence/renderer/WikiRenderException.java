/* Stand-in for Confluence: wiki markup that cannot be rendered. */
package com.atlassian.confluence.renderer;

public class WikiRenderException extends Exception {
}
