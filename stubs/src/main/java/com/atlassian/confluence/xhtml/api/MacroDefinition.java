/* Stand-in for Confluence: one macro of storage format: its name, parameters and body. */
package com.atlassian.confluence.xhtml.api;

import com.atlassian.confluence.content.render.xhtml.definition.MacroBody;

import java.util.LinkedHashMap;
import java.util.Map;

public class MacroDefinition {
    private String name;
    private MacroBody body;
    private String defaultParameterValue;
    private Map<String, String> parameters = new LinkedHashMap<>();
    private Map<String, Object> typedParameters = new LinkedHashMap<>();
    private String storageVersion;

    public MacroDefinition() {
    }

    public MacroDefinition(String name, MacroBody body, String defaultParameterValue, Map<String, String> parameters) {
        this.name = name;
        this.body = body;
        this.defaultParameterValue = defaultParameterValue;
        setParameters(parameters);
    }

    public MacroDefinition(String name, MacroBody body, Map<String, String> parameters, Map<String, Object> typedParameters,
            String storageVersion) {
        this(name, body, null, parameters);
        setTypedParameters(typedParameters);
        this.storageVersion = storageVersion;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public MacroBody getBody() {
        return body;
    }

    public void setBody(MacroBody body) {
        this.body = body;
    }

    /** The body in storage format, "" when there is none. */
    public String getBodyText() {
        return body == null ? "" : body.getBody();
    }

    public String getDefaultParameterValue() {
        return defaultParameterValue;
    }

    public void setDefaultParameterValue(String defaultParameterValue) {
        this.defaultParameterValue = defaultParameterValue;
    }

    public String getParameter(String name) {
        return parameters.get(name);
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    public void setParameters(Map<String, String> parameters) {
        this.parameters = parameters == null ? new LinkedHashMap<>() : new LinkedHashMap<>(parameters);
    }

    @SuppressWarnings("unchecked")
    public <T> T getTypedParameter(String name, Class<T> type) {
        Object value = typedParameters.get(name);
        return type.isInstance(value) ? (T) value : null;
    }

    public Map<String, Object> getTypedParameters() {
        return typedParameters;
    }

    public void setTypedParameter(String name, Object value) {
        if (value == null) typedParameters.remove(name);
        else typedParameters.put(name, value);
    }

    public void setTypedParameters(Map<String, Object> typedParameters) {
        this.typedParameters = typedParameters == null ? new LinkedHashMap<>() : new LinkedHashMap<>(typedParameters);
    }

    public String getStorageVersion() {
        return storageVersion;
    }

    public void setStorageVersion(String storageVersion) {
        this.storageVersion = storageVersion;
    }
}
