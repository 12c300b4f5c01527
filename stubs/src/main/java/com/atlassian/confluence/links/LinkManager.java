/*
 * Stand-in for Confluence: the links between content, read from the storage format of the current pages and
 * blog posts (<ri:page ri:content-title="..." ri:space-key="..."/>; no space key means the page's own space).
 */
package com.atlassian.confluence.links;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Unlike Confluence, which stores the links of content when the content is saved, this stub reads
 * them anew from the bodies on each call, so finding incoming links scans every current page and
 * blog post of every space.
 */
public class LinkManager {
    private static final Pattern PAGE_LINK = Pattern.compile("<ri:page\\s([^>]*)/?>");
    private final PageManager pageManager;
    private final SpaceManager spaceManager;

    public LinkManager(PageManager pageManager, SpaceManager spaceManager) {
        this.pageManager = pageManager;
        this.spaceManager = spaceManager;
    }

    /** The links of the content's body to pages. */
    public List<OutgoingLink> getOutgoingLinks(AbstractPage source) {
        List<OutgoingLink> links = new ArrayList<>();
        Matcher matcher = PAGE_LINK.matcher(source.getBodyAsString());
        while (matcher.find()) {
            String title = attribute(matcher.group(1), "ri:content-title");
            String spaceKey = attribute(matcher.group(1), "ri:space-key");
            if (title != null) links.add(new OutgoingLink(spaceKey == null ? source.getSpaceKey() : spaceKey, title));
        }
        return links;
    }

    /** The links of every current page and blog post to this page. */
    public List<OutgoingLink> getIncomingLinksToContent(ContentEntityObject content) {
        AbstractPage target = (AbstractPage) content.getLatestVersion();
        List<OutgoingLink> links = new ArrayList<>();
        for (Space space : spaceManager.getAllSpaces()) {
            List<AbstractPage> sources = new ArrayList<>(pageManager.getPages(space, true));
            sources.addAll(pageManager.getBlogPosts(space, true));
            for (AbstractPage source : sources) {
                for (OutgoingLink link : getOutgoingLinks(source)) {
                    if (link.getDestinationPageTitle().equals(target.getTitle())
                            && link.getDestinationSpaceKey().equals(target.getSpaceKey())) links.add(link);
                }
            }
        }
        return links;
    }

    private static String attribute(String attributes, String name) {
        Matcher matcher = Pattern.compile(Pattern.quote(name) + "\\s*=\\s*\"([^\"]*)\"").matcher(attributes);
        return matcher.find() ? matcher.group(1).replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&amp;", "&") : null;
    }
}
