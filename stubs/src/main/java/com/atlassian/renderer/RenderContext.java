/* Stand-in for Confluence: the context of one rendering (output type and named values). */
package com.atlassian.renderer;

import java.util.HashMap;
import java.util.Map;

public class RenderContext {
    private String outputType = "display";
    private final Map<Object, Object> params = new HashMap<>();

    public String getOutputType() {
        return outputType;
    }

    public void setOutputType(String outputType) {
        this.outputType = outputType;
    }

    public Map<Object, Object> getParams() {
        return params;
    }
}
