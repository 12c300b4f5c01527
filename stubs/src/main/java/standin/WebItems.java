/*
 * Stand-in for Confluence: the plug-in's web items and web sections. Their conditions are asked per request
 * with the request's page (parameter pageId) and space (parameter spaceKey, or the page's space); a layout asks for
 * the items of a section (component webInterfaceManager) with its page's context. Links are rendered with Velocity,
 * $page and $space in the context. Items of a page's menus (system.content.*) show only with a page, of a space's
 * (system.space.*) only with a space.
 */
package standin;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.plugin.web.WebInterfaceManager;
import com.atlassian.plugin.web.descriptors.WebItemModuleDescriptor;
import com.atlassian.spring.container.ContainerManager;

import org.apache.velocity.VelocityContext;
import org.dom4j.Element;

import javax.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebItems implements WebInterfaceManager {
    private final I18NBean i18n;
    private final List<Element> items = new ArrayList<>();
    /** Web sections by "location/key", the name web items give as their section. */
    private final Map<String, Element> sections = new HashMap<>();
    private final Map<Element, List<BaseConfluenceCondition>> conditions = new HashMap<>();

    WebItems(I18NBean i18n) {
        this.i18n = i18n;
    }

    void add(Element element, String pluginKey) throws ReflectiveOperationException {
        List<BaseConfluenceCondition> elementConditions = new ArrayList<>();
        for (Object child : element.elements("condition")) {
            String className = ((Element) child).attributeValue("class");
            elementConditions.add((BaseConfluenceCondition) ContainerManager.getInstance().getContainerContext()
                    .createComponent(Class.forName(className, true, Thread.currentThread().getContextClassLoader())));
        }
        conditions.put(element, elementConditions);
        if ("web-section".equals(element.getName())) sections.put(element.attributeValue("location") + "/" + element.attributeValue("key"), element);
        else items.add(element);
    }

    /** The web items the request's user may see there, as a list of links. */
    String menu(HttpServletRequest request) {
        WebInterfaceContext webContext = context(request);
        Map<String, Object> context = webContext.toMap();
        StringBuilder html = new StringBuilder("<ul class=\"web-items\">\n");
        for (Element item : items) {
            Element section = sections.get(item.attributeValue("section"));
            if (!shown(item, context) || section != null && !shown(section, context)) continue;
            String location = item.attributeValue("section");
            if (location.startsWith("system.content.") && webContext.getPage() == null
                    || location.startsWith("system.space.") && webContext.getSpace() == null) continue;
            html.append("<li><a href=\"").append(Html.escape(url(item, request, context))).append("\">")
                    .append(Html.escape(label(item))).append("</a> (").append(Html.escape(item.attributeValue("section"))).append(")</li>\n");
        }
        return html.append("</ul>\n").toString();
    }

    /** The items of the section that the context allows; each link is a Velocity template of the context ($space, $page). */
    public List<WebItemModuleDescriptor> getDisplayableItems(String section, Map<String, Object> context) {
        List<WebItemModuleDescriptor> shown = new ArrayList<>();
        for (Element item : items) {
            if (!section.equals(item.attributeValue("section")) || !shown(item, context)) continue;
            shown.add(new WebItemModuleDescriptor(item.attributeValue("key"), (request, values) -> url(item, request, values),
                    (request, values) -> label(item)));
        }
        return shown;
    }

    private String label(Element item) {
        Element label = item.element("label");
        return label == null ? item.attributeValue("name") : label.attributeValue("key") != null
                ? i18n.getText(label.attributeValue("key")) : label.getTextTrim();
    }

    /** The item's link, a Velocity template of the context's values ($space, $page), below the context path. */
    private static String url(Element item, HttpServletRequest request, Map<String, Object> context) {
        String link = item.elementTextTrim("link");
        return request.getContextPath() + (link == null ? "/" : Velocity.render(link, new VelocityContext(new HashMap<>(context))));
    }

    private boolean shown(Element element, Map<String, Object> context) {
        for (BaseConfluenceCondition condition : conditions.get(element)) {
            if (!condition.shouldDisplay(context)) return false;
        }
        return true;
    }

    private static WebInterfaceContext context(HttpServletRequest request) {
        String pageId = request.getParameter("pageId");
        String spaceKey = request.getParameter("spaceKey");
        AbstractPage page = pageId == null ? null
                : ((PageManager) ContainerManager.getComponent("pageManager")).getAbstractPage(Long.parseLong(pageId));
        Space space = spaceKey != null ? ((SpaceManager) ContainerManager.getComponent("spaceManager")).getSpace(spaceKey)
                : page == null ? null : page.getSpace();
        return new WebInterfaceContext(space, page);
    }
}
