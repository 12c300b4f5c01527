/* Stand-in for Confluence: a conversion context made from a render context. */
package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.renderer.RenderContext;

public class DefaultConversionContext implements ConversionContext {
    private final RenderContext renderContext;

    public DefaultConversionContext(RenderContext renderContext) {
        this.renderContext = renderContext;
    }

    public ContentEntityObject getEntity() {
        return renderContext instanceof PageContext ? ((PageContext) renderContext).getEntity() : null;
    }

    public PageContext getPageContext() {
        return renderContext instanceof PageContext ? (PageContext) renderContext : new PageContext();
    }

    public String getSpaceKey() {
        return getPageContext().getSpaceKey();
    }

    /** The stand-in has no mobile view. */
    public String getOutputDeviceType() {
        return "desktop";
    }
}
