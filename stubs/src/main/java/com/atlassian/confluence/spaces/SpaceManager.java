/* Stand-in for Confluence: finds and stores spaces. */
package com.atlassian.confluence.spaces;

import java.util.List;

public class SpaceManager {
    public Space getSpace(String spaceKey) {
        throw new UnsupportedOperationException("not written yet");
    }

    public List<Space> getAllSpaces() {
        throw new UnsupportedOperationException("not written yet");
    }
}
