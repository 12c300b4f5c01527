/* Stand-in for Confluence: a web item module: its key, its link and its label. */
package com.atlassian.plugin.web.descriptors;

import com.atlassian.plugin.web.model.WebLabel;
import com.atlassian.plugin.web.model.WebLink;

public class WebItemModuleDescriptor {
    private final String key;
    private final WebLink link;
    private final WebLabel webLabel;

    public WebItemModuleDescriptor(String key, WebLink link, WebLabel webLabel) {
        this.key = key;
        this.link = link;
        this.webLabel = webLabel;
    }

    public String getKey() {
        return key;
    }

    public WebLink getLink() {
        return link;
    }

    public WebLabel getWebLabel() {
        return webLabel;
    }
}
