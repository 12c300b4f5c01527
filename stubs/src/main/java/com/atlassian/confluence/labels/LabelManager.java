/* Stand-in for Confluence: adds and removes the labels of content and finds content by label. */
package com.atlassian.confluence.labels;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class LabelManager {
    private final PageManager pageManager;
    private final SpaceManager spaceManager;
    /** Every label that has been added to content. */
    private final Set<Label> labels = new LinkedHashSet<>();

    public LabelManager(PageManager pageManager, SpaceManager spaceManager) {
        this.pageManager = pageManager;
        this.spaceManager = spaceManager;
    }

    /** Adds the label to the content; returns 1 if it was added, 0 if the content had it. */
    public synchronized int addLabel(ContentEntityObject content, Label label) {
        labels.add(label);
        if (content.getLabels().contains(label)) return 0;
        content.getLabels().add(label);
        return 1;
    }

    public synchronized void removeLabel(ContentEntityObject content, Label label) {
        content.getLabels().remove(label);
    }

    /** The label of that name if some content has ever had it, or null. */
    public synchronized Label getLabel(String name) {
        Label label = new Label(name);
        return labels.contains(label) ? label : null;
    }

    /** The labels of those names that exist. */
    public List<Label> getLabels(List<String> names) {
        List<Label> found = new ArrayList<>();
        for (String name : names) {
            Label label = getLabel(name);
            if (label != null && !found.contains(label)) found.add(label);
        }
        return found;
    }

    /** The current pages and blog posts of the space that carry the label. */
    public List<AbstractPage> getCurrentContentForLabelAndSpace(Label label, String spaceKey) {
        Space space = spaceManager.getSpace(spaceKey);
        List<AbstractPage> found = new ArrayList<>();
        if (space == null) return found;
        List<AbstractPage> content = new ArrayList<>(pageManager.getPages(space, true));
        content.addAll(pageManager.getBlogPosts(space, true));
        for (AbstractPage page : content) {
            if (page.getLabels().contains(label)) found.add(page);
        }
        return found;
    }
}
