/* Stand-in for Confluence: the context of one conversion of storage format (the content and the output type). */
package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.renderer.PageContext;

public interface ConversionContext {
    ContentEntityObject getEntity();

    PageContext getPageContext();

    String getSpaceKey();

    String getOutputType();

    /** "desktop" or "mobile". */
    String getOutputDeviceType();

    Object getProperty(String name);

    void setProperty(String name, Object value);
}
