/* Stand-in for Confluence: a loaded plug-in (the host's view of the plug-in jar or classpath). */
package com.atlassian.plugin;

import java.io.InputStream;
import java.util.Date;

public interface Plugin {
    Date getDateLoaded();

    PluginInformation getPluginInformation();

    InputStream getResourceAsStream(String name);
}
