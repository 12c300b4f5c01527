/* Stand-in for Confluence: a blog post of a space. */
package com.atlassian.confluence.pages;

import java.text.SimpleDateFormat;

public class BlogPost extends AbstractPage {
    public String getType() {
        return "blogpost";
    }

    /** /display/&lt;SPACE&gt;/&lt;yyyy&gt;/&lt;MM&gt;/&lt;dd&gt;/&lt;Title&gt;. */
    public String getUrlPath() {
        return "/display/" + getSpaceKey() + "/" + new SimpleDateFormat("yyyy/MM/dd").format(getCreationDate()) + "/"
                + encode(getTitle());
    }
}
