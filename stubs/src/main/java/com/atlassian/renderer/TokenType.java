/* Stand-in for Confluence: whether the wiki renderer (v2) places a macro's output inline or as a block. */
package com.atlassian.renderer;

public enum TokenType {
    INLINE
}
