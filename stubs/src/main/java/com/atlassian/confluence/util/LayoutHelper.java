/* Stand-in for Confluence: helpers of the layouts (component "layoutHelper"). */
package com.atlassian.confluence.util;

import com.atlassian.confluence.plugin.descriptor.ThemeModuleDescriptor;
import com.atlassian.plugin.elements.ResourceDescriptor;

public class LayoutHelper {
    /** Whether the theme module has an icon: a resource named "themeicon.gif". */
    public boolean hasIcon(ThemeModuleDescriptor descriptor) {
        for (ResourceDescriptor resource : descriptor.getResourceDescriptors()) {
            if ("themeicon.gif".equals(resource.getName())) return true;
        }
        return false;
    }
}
