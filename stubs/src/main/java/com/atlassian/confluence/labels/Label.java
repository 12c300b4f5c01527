/* Stand-in for Confluence: a label that content can carry. */
package com.atlassian.confluence.labels;

/**
 * A label's lower-cased name only; Confluence's labels also carry a namespace.
 */
public class Label {
    private final String name;

    public Label(String name) {
        this.name = name.toLowerCase();
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Label && name.equals(((Label) other).name);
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
