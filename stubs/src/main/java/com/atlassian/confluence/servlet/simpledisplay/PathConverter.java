/* Stand-in for Confluence: a path-converter module; turns a path after /display/ into another path. */
package com.atlassian.confluence.servlet.simpledisplay;

public interface PathConverter {
    boolean handles(String simplePath);

    ConvertedPath getPath(String simplePath);
}
