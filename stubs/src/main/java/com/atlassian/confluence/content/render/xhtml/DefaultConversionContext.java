/* Stand-in for Confluence: a conversion context made from a render context. */
package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.renderer.RenderContext;

import java.util.HashMap;
import java.util.Map;

public class DefaultConversionContext implements ConversionContext {
    private final RenderContext renderContext;
    private final Map<String, Object> properties = new HashMap<>();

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

    public String getOutputType() {
        return renderContext.getOutputType();
    }

    /** The stand-in has no mobile view. */
    public String getOutputDeviceType() {
        return "desktop";
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }
}
