/* Stand-in for Confluence: the format of a body. */
package com.atlassian.confluence.core;

public enum BodyType {
    XHTML
}
