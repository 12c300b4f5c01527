/* Stand-in for Confluence: a page, with its place in the space's page tree. */
package com.atlassian.confluence.pages;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class Page extends AbstractPage {
    private Page parent;
    private final List<Page> children = new ArrayList<>();
    private Integer position;

    public String getType() {
        return "page";
    }

    /** /display/&lt;SPACE&gt;/&lt;Title&gt;, the title URL-encoded. */
    public String getUrlPath() {
        return "/display/" + getSpaceKey() + "/" + encode(getTitle());
    }

    public Page getParent() {
        return parent;
    }

    public void setParent(Page parent) {
        this.parent = parent;
    }

    public List<Page> getChildren() {
        return children;
    }

    public void addChild(Page child) {
        children.add(child);
        child.setParent(this);
    }

    /** The children, those with a position first in its order, the others by title. */
    public List<Page> getSortedChildren() {
        List<Page> sorted = new ArrayList<>(children);
        sorted.sort(Comparator.comparing((Page p) -> p.getPosition() == null ? Integer.MAX_VALUE : p.getPosition())
                .thenComparing(p -> p.getTitle() == null ? "" : p.getTitle()));
        return sorted;
    }

    /** The ancestors, top-most first. */
    public List<Page> getAncestors() {
        List<Page> ancestors = new ArrayList<>();
        for (Page p = parent; p != null; p = p.getParent()) ancestors.add(0, p);
        return ancestors;
    }

    public Integer getPosition() {
        return position;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }
}
