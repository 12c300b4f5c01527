/* Stand-in for Confluence: reads each plug-in's atlassian-plugin.xml and creates the modules it names. */
package standin;

import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.plugin.descriptor.ThemeModuleDescriptor;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.module.ModuleFactory;
import com.atlassian.spring.container.ContainerManager;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PluginLoader implements ModuleFactory {
    private final Host host;

    PluginLoader(Host host) {
        this.host = host;
    }

    /**
     * createModule ignores the descriptor and builds the class through its public no-argument
     * constructor, so a module gets no injected dependencies, whereas the plugin framework's
     * module factories can wire a module's dependencies from the container.
     */
    @SuppressWarnings("unchecked")
    public <T> T createModule(String className, ModuleDescriptor<T> descriptor) {
        return (T) newInstance(className);
    }

    static Object newInstance(String className) {
        try {
            Class<?> clazz = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
            return clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("Cannot create " + className, ex);
        }
    }

    /** Every plug-in descriptor on the classpath; the module types of all of them are known before any module is created. */
    List<LoadedPlugin> load() throws IOException, DocumentException, ReflectiveOperationException {
        List<Element> roots = new ArrayList<>();
        for (URL url : Collections.list(Thread.currentThread().getContextClassLoader().getResources("atlassian-plugin.xml"))) {
            roots.add(new SAXReader().read(url).getRootElement());
        }
        if (roots.isEmpty()) throw new IllegalStateException("No atlassian-plugin.xml on the classpath");
        for (Element root : roots) host.modules.moduleTypes(root);
        List<LoadedPlugin> plugins = new ArrayList<>();
        for (Element root : roots) plugins.add(load(root));
        return plugins;
    }

    private LoadedPlugin load(Element root) throws ReflectiveOperationException {
        Element info = root.element("plugin-info");
        LoadedPlugin plugin = new LoadedPlugin(root.attributeValue("key"), root.attributeValue("name"),
                info == null ? null : info.elementTextTrim("version"));
        for (Object child : root.elements()) {
            Element element = (Element) child;
            String type = element.getName();
            if ("plugin-info".equals(type)) continue;
            plugin.moduleList.add(new String[] { type, element.attributeValue("key"), element.attributeValue("name") });
            if ("theme".equals(type)) {
                ThemeModuleDescriptor descriptor = new ThemeModuleDescriptor(this);
                descriptor.init(plugin, element);
                host.modules.descriptors.add(descriptor);
                host.themeManager.addThemeDescriptor(descriptor);
            } else if ("xhtml-macro".equals(type)) {
                host.macros.register(element.attributeValue("name"), (Macro) newInstance(element.attributeValue("class")));
            } else if ("layout".equals(type)) {
                Layouts.add(plugin.key, element);
            } else if ("velocity-context-item".equals(type)) {
                Velocity.contextItems.put(element.attributeValue("context-key"), ContainerManager.getInstance().getContainerContext()
                        .createComponent(Class.forName(element.attributeValue("class"), true, Thread.currentThread().getContextClassLoader())));
            } else {
                host.modules.load(plugin, element, this);
            }
        }
        return plugin;
    }
}
