/* Stand-in for Confluence: the description of a space. */
package com.atlassian.confluence.spaces;

import com.atlassian.confluence.core.ContentEntityObject;

public class SpaceDescription extends ContentEntityObject {
    private Space space;

    public String getType() {
        return "spacedesc";
    }

    public String getUrlPath() {
        return space == null ? null : space.getUrlPath();
    }

    public Space getSpace() {
        return space;
    }

    public void setSpace(Space space) {
        this.space = space;
    }
}
