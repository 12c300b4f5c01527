/*
 * Stand-in for Confluence: finds the links of rendered content (component linkResolver). The text is view HTML, as
 * macros get their bodies: each <a href> is a link; one to a page or blog post of the host (its /display/ address) is
 * a content link to it.
 */
package com.atlassian.renderer.links;

import com.atlassian.confluence.links.linktypes.AbstractContentEntityLink;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.renderer.RenderContext;
import com.atlassian.spring.container.ContainerManager;

import standin.ContentViews;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinkResolver {
    private static final Pattern ANCHOR = Pattern.compile("<a\\s[^>]*?href=\"([^\"]*)\"[^>]*>(.*?)</a>", Pattern.DOTALL);

    public List<Link> extractLinks(RenderContext context, String text) {
        String display = ((BootstrapManager) ContainerManager.getComponent("bootstrapManager")).getWebAppContextPath() + "/display/";
        List<Link> links = new ArrayList<>();
        Matcher anchor = ANCHOR.matcher(text == null ? "" : text);
        while (anchor.find()) {
            String url = anchor.group(1).replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
            AbstractPage content = null;
            if (url.startsWith(display)) {
                String[] parts = url.substring(display.length()).split("#")[0].split("/");
                for (int i = 0; i < parts.length; i++) parts[i] = URLDecoder.decode(parts[i], StandardCharsets.UTF_8);
                content = ContentViews.displayed(parts);
            }
            links.add(content == null ? new Link(url, anchor.group(2)) : new AbstractContentEntityLink(url, anchor.group(2), content));
        }
        return links;
    }
}
