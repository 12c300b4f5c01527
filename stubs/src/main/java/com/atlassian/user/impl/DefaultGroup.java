/* Stand-in for Confluence: a group known by its name. */
package com.atlassian.user.impl;

import com.atlassian.user.Group;

public class DefaultGroup implements Group {
    private final String name;

    public DefaultGroup(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Group && name.equals(((Group) other).getName());
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
