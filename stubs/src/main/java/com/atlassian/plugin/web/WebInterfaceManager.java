/* Stand-in for Confluence: the web items of a section that the context's user may see (the host's standin.WebItems). */
package com.atlassian.plugin.web;

import com.atlassian.plugin.web.descriptors.WebItemModuleDescriptor;

import java.util.List;
import java.util.Map;

public interface WebInterfaceManager {
    List<WebItemModuleDescriptor> getDisplayableItems(String section, Map<String, Object> context);
}
