/* Stand-in for Confluence: the global Bandana context, or a space's, whose parent is the global one. */
package com.atlassian.confluence.setup.bandana;

import com.atlassian.bandana.BandanaContext;
import com.atlassian.confluence.spaces.Space;

import java.util.Objects;

public class ConfluenceBandanaContext implements BandanaContext {
    private final String spaceKey;

    public ConfluenceBandanaContext() {
        this((String) null);
    }

    public ConfluenceBandanaContext(Space space) {
        this(space == null ? null : space.getKey());
    }

    public ConfluenceBandanaContext(String spaceKey) {
        this.spaceKey = spaceKey;
    }

    public boolean isGlobal() {
        return spaceKey == null;
    }

    public BandanaContext getParentContext() {
        return isGlobal() ? null : new ConfluenceBandanaContext();
    }

    public boolean hasParentContext() {
        return !isGlobal();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ConfluenceBandanaContext && Objects.equals(spaceKey, ((ConfluenceBandanaContext) other).spaceKey);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(spaceKey);
    }
}
