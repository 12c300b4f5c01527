/* Stand-in for Confluence: where a Bandana value is kept; a context may fall back to its parent. */
package com.atlassian.bandana;

public interface BandanaContext {
    BandanaContext getParentContext();

    boolean hasParentContext();
}
