/*
 * Stand-in for Confluence: the plug-in's layout modules, Velocity decorators that take the place of one
 * of Confluence's own (the "overrides" path, such as /decorators/page.vmd) for the spaces whose theme
 * names them. The page view shows a page of such a space through its theme's page decorator.
 */
package standin;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.plugin.descriptor.ThemeModuleDescriptor;
import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.themes.ThemeManager;
import com.atlassian.spring.container.ContainerManager;

import org.apache.velocity.VelocityContext;
import org.dom4j.Element;

import javax.servlet.http.HttpServletRequest;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Layouts {
    static final String PAGE_DECORATOR = "/decorators/page.vmd";
    /** The layout modules' elements by complete key. */
    private static final Map<String, Element> layouts = new ConcurrentHashMap<>();

    static void add(String pluginKey, Element element) {
        layouts.put(pluginKey + ":" + element.attributeValue("key"), element);
    }

    /** The location of the decorator that the space's theme gives for the path; null when it gives none. */
    static String decorator(Space space, String path) {
        ThemeManager themeManager = (ThemeManager) ContainerManager.getComponent("themeManager");
        String moduleKey = themeManager.getSpaceTheme(space.getKey()).getModuleKey();
        for (ThemeModuleDescriptor theme : themeManager.getAvailableThemeDescriptors()) {
            if (!theme.getKey().equals(moduleKey)) continue;
            for (String layoutKey : theme.getLayoutKeys()) {
                Element layout = layouts.get(layoutKey);
                if (layout == null || !path.equals(layout.attributeValue("overrides"))) continue;
                for (Object resource : layout.elements("resource")) {
                    if ("decorator".equals(((Element) resource).attributeValue("name"))) return ((Element) resource).attributeValue("location");
                }
            }
        }
        return null;
    }

    /** The page through the decorator, given the context items, the request, the page, its space and the web items. */
    static String decorate(String decorator, AbstractPage page, HttpServletRequest request) {
        VelocityContext context = new VelocityContext(Velocity.defaultContext());
        context.put("page", page);
        context.put("space", page.getSpace());
        context.put("webInterfaceManager", ContainerManager.getComponent("webInterfaceManager"));
        context.put("webInterfaceContext", new WebInterfaceContext(page.getSpace(), page));
        return Velocity.renderTemplate(decorator, context);
    }
}
