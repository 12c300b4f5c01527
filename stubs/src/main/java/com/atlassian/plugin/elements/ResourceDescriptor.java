/* Stand-in for Confluence: a resource element of a plug-in descriptor. */
package com.atlassian.plugin.elements;

import org.dom4j.Element;

public class ResourceDescriptor {
    private final String name;
    private final String location;

    public ResourceDescriptor(Element element) {
        this.name = element.attributeValue("name");
        this.location = element.attributeValue("location");
    }

    public String getName() {
        return name;
    }

    public String getLocation() {
        return location;
    }
}
