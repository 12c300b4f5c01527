/* Stand-in for Confluence: the context of one conversion of storage format (the content). */
package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.renderer.PageContext;

public interface ConversionContext {
    ContentEntityObject getEntity();

    PageContext getPageContext();

    String getSpaceKey();

    /** "desktop" or "mobile". */
    String getOutputDeviceType();
}
