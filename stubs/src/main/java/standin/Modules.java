/*
 * Stand-in for Confluence: the plug-ins' modules other than the theme: servlets, xwork actions, web items
 * and sections, listeners, lifecycle items, path converters, components, module types and i18n resources.
 * It also puts the host's own components into the container.
 */
package standin;

import com.atlassian.config.lifecycle.LifecycleContext;
import com.atlassian.config.lifecycle.LifecycleItem;
import com.atlassian.confluence.event.events.plugin.PluginEnableEvent;
import com.atlassian.confluence.servlet.simpledisplay.ConvertedPath;
import com.atlassian.confluence.servlet.simpledisplay.PathConverter;
import com.atlassian.confluence.util.LayoutHelper;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.event.EventListener;
import com.atlassian.event.EventManager;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.descriptors.AbstractModuleDescriptor;
import com.atlassian.plugin.module.ModuleFactory;
import com.atlassian.spring.container.ContainerContext;
import com.atlassian.spring.container.ContainerManager;

import org.dom4j.Element;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Modules {
    final ContainerContext container = ContainerManager.getInstance().getContainerContext();
    final I18NBean i18n = new I18NBean();
    final EventManager eventManager = new EventManager();
    final Actions actions = new Actions();
    final WebItems webItems = new WebItems(i18n);
    private final Map<String, String> moduleTypes = new HashMap<>();
    /** Servlets by url-pattern prefix ("/themepress" for "/themepress/*"), and their descriptor elements. */
    private final Map<String, Servlet> servlets = new LinkedHashMap<>();
    private final Map<Servlet, Element> servletElements = new HashMap<>();
    private final List<Object[]> pathConverters = new ArrayList<>();
    private final TreeMap<Integer, List<LifecycleItem>> lifecycleItems = new TreeMap<>();
    /** The module descriptors of every loaded plug-in, as the plug-in accessor reads them. */
    final List<ModuleDescriptor<?>> descriptors = new ArrayList<>();

    Modules() {
        container.putComponent("i18NBean", i18n);
        container.putComponent("eventManager", eventManager);
        container.putComponent("layoutHelper", new LayoutHelper());
        container.putComponent("webInterfaceManager", webItems);
        container.putComponent("pluginAccessor", new PluginAccessor(descriptors));
        ContentIndex index = new ContentIndex();
        container.putComponent("luceneConnection", index);
        eventManager.registerListener("standin.contentIndex", index);
    }

    /** Before any module is created: the plug-in's module types, wherever they stand. */
    void moduleTypes(Element root) {
        for (Object child : root.elements("module-type")) {
            Element element = (Element) child;
            moduleTypes.put(element.attributeValue("key"), element.attributeValue("class"));
        }
    }

    /** Creates the module of one descriptor element of the plug-in, when it is of a type this class knows. */
    void load(LoadedPlugin plugin, Element element, ModuleFactory moduleFactory) throws ReflectiveOperationException {
        String type = element.getName();
        String className = element.attributeValue("class");
        if ("resource".equals(type) && "i18n".equals(element.attributeValue("type"))) {
            i18n.addBundle(element.attributeValue("location"));
        } else if ("component".equals(type)) {
            container.putComponent(element.attributeValue("key"), create(className));
        } else if ("servlet".equals(type)) {
            Servlet servlet = (Servlet) create(className);
            servletElements.put(servlet, element);
            for (Object pattern : element.elements("url-pattern")) {
                servlets.put(((Element) pattern).getTextTrim().replaceFirst("/\\*$", ""), servlet);
            }
        } else if ("xwork".equals(type)) {
            actions.addPackages(element);
        } else if ("web-item".equals(type) || "web-section".equals(type)) {
            webItems.add(element, plugin.key);
        } else if ("listener".equals(type)) {
            eventManager.registerListener(plugin.key + ":" + element.attributeValue("key"), (EventListener) create(className));
        } else if ("lifecycle".equals(type)) {
            int sequence = Integer.parseInt(element.attributeValue("sequence", "0"));
            lifecycleItems.computeIfAbsent(sequence, s -> new ArrayList<>()).add((LifecycleItem) create(className));
        } else if ("path-converter".equals(type)) {
            pathConverters.add(new Object[] { Integer.parseInt(element.attributeValue("weight", "0")), create(className) });
            pathConverters.sort((a, b) -> Integer.compare((Integer) a[0], (Integer) b[0]));
        } else if (moduleTypes.containsKey(type)) {
            Class<?> descriptorClass = Class.forName(moduleTypes.get(type), true, Thread.currentThread().getContextClassLoader());
            AbstractModuleDescriptor<?> descriptor = (AbstractModuleDescriptor<?>) descriptorClass
                    .getConstructor(ModuleFactory.class).newInstance(moduleFactory);
            descriptor.init(plugin, element);
            descriptors.add(descriptor);
        }
    }

    private Object create(String className) throws ClassNotFoundException {
        return container.createComponent(Class.forName(className, true, Thread.currentThread().getContextClassLoader()));
    }

    /** After the server started: the servlets and the action dispatcher get their config, lifecycle items start, the plug-in is enabled. */
    void start(ServletContext context) throws Exception {
        for (Map.Entry<Servlet, Element> servlet : servletElements.entrySet()) {
            servlet.getKey().init(config(servlet.getValue().attributeValue("key"), servlet.getValue(), context));
        }
        actions.init(config("action", null, context));
        // This context carries nothing, while Confluence's lifecycle context gives the items the
        // servlet context.
        LifecycleContext lifecycleContext = new LifecycleContext() {
        };
        for (List<LifecycleItem> items : lifecycleItems.values()) {
            // Items are only started here, in ascending sequence; Confluence also calls each
            // item's shutdown when the application stops.
            for (LifecycleItem item : items) item.startup(lifecycleContext);
        }
        eventManager.publishEvent(new PluginEnableEvent(this));
    }

    /** Serves the host path when one of the modules answers it: plug-in servlets, actions and converted /display/ paths. */
    boolean serve(String path, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        if (path.startsWith("/plugins/servlet/")) return servePluginServlet(path.substring("/plugins/servlet".length()), request, response);
        if (path.endsWith(".action")) return actions.service(path, request, response);
        if (path.startsWith("/display/")) {
            String simplePath = path.substring("/display/".length());
            for (Object[] converter : pathConverters) {
                PathConverter pathConverter = (PathConverter) converter[1];
                if (!pathConverter.handles(simplePath)) continue;
                ConvertedPath converted = pathConverter.getPath(simplePath);
                request.getRequestDispatcher(converted.getPath()).forward(request, response);
                return true;
            }
        }
        return false;
    }

    /** The servlet whose url-pattern matches, with the servlet path up to the pattern and the rest as path info. */
    private boolean servePluginServlet(String path, HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        for (Map.Entry<String, Servlet> servlet : servlets.entrySet()) {
            String prefix = servlet.getKey();
            if (!path.equals(prefix) && !path.startsWith(prefix + "/")) continue;
            String pathInfo = path.length() == prefix.length() ? null : path.substring(prefix.length());
            servlet.getValue().service(new HttpServletRequestWrapper(request) {
                @Override
                public String getServletPath() {
                    return "/plugins/servlet" + prefix;
                }

                @Override
                public String getPathInfo() {
                    return pathInfo;
                }
            }, response);
            return true;
        }
        return false;
    }

    /** A servlet config with the element's init-params. */
    private static ServletConfig config(String name, Element element, ServletContext context) {
        Map<String, String> parameters = new HashMap<>();
        if (element != null) {
            for (Object child : element.elements("init-param")) {
                Element param = (Element) child;
                parameters.put(param.elementTextTrim("param-name"), param.elementTextTrim("param-value"));
            }
        }
        return new ServletConfig() {
            public String getServletName() {
                return name;
            }

            public ServletContext getServletContext() {
                return context;
            }

            public String getInitParameter(String parameter) {
                return parameters.get(parameter);
            }

            public Enumeration<String> getInitParameterNames() {
                return Collections.enumeration(parameters.keySet());
            }
        };
    }
}
