/* Stand-in for Confluence: a plug-in as the host loaded it from the classpath, with its modules. */
package standin;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginInformation;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LoadedPlugin implements Plugin {
    final String key;
    final String name;
    final PluginInformation information;
    final Date dateLoaded = new Date();
    /** Every module element of the descriptor, in order, as "element key" lines for the front page. */
    final List<String[]> moduleList = new ArrayList<>();

    LoadedPlugin(String key, String name, String version) {
        this.key = key;
        this.name = name;
        this.information = new PluginInformation(version);
    }

    public Date getDateLoaded() {
        return dateLoaded;
    }

    public PluginInformation getPluginInformation() {
        return information;
    }

    public InputStream getResourceAsStream(String resource) {
        String path = resource.startsWith("/") ? resource.substring(1) : resource;
        return Thread.currentThread().getContextClassLoader().getResourceAsStream(path);
    }
}
