/*
 * Stand-in for Confluence: the one Velocity 1.7 engine of the host. Templates come from the classpath
 * and from the Confluence home folder (where external development mode links its folder as
 * "bravelix-dev"). Every default context holds the plug-in's velocity context items and, while
 * the host serves a request, the request as "req".
 */
package standin;

import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.spring.container.ContainerManager;

import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.context.Context;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.log.NullLogChute;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;
import org.apache.velocity.runtime.resource.loader.FileResourceLoader;

import javax.servlet.http.HttpServletRequest;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Velocity {
    /** The velocity context items of the loaded plug-in, by context key. */
    static final Map<String, Object> contextItems = new ConcurrentHashMap<>();
    /** The request the current thread serves, set by the host servlet. */
    static final ThreadLocal<HttpServletRequest> request = new ThreadLocal<>();
    private static VelocityEngine engine;

    private static synchronized VelocityEngine engine() {
        if (engine == null) {
            BootstrapManager bootstrap = (BootstrapManager) ContainerManager.getComponent("bootstrapManager");
            VelocityEngine created = new VelocityEngine();
            created.setProperty(RuntimeConstants.RUNTIME_LOG_LOGSYSTEM_CLASS, NullLogChute.class.getName());
            created.setProperty(RuntimeConstants.RESOURCE_LOADER, "class,file");
            created.setProperty("class.resource.loader.class", ClasspathResourceLoader.class.getName());
            created.setProperty("file.resource.loader.class", FileResourceLoader.class.getName());
            created.setProperty("file.resource.loader.path", bootstrap.getConfluenceHome());
            created.init();
            engine = created;
        }
        return engine;
    }

    /** The values every template gets: the plug-in's velocity context items and the request ("req"). */
    public static Map<String, Object> defaultContext() {
        Map<String, Object> context = new HashMap<>(contextItems);
        if (request.get() != null) context.put("req", request.get());
        return context;
    }

    /** Renders a template found on the classpath or below the Confluence home. */
    public static String renderTemplate(String templatePath, Context context) {
        String path = templatePath.startsWith("/") ? templatePath.substring(1) : templatePath;
        StringWriter out = new StringWriter();
        engine().getTemplate(path, "UTF-8").merge(context, out);
        return out.toString();
    }

    /** Renders the template text itself. */
    public static String render(String template, Context context) {
        StringWriter out = new StringWriter();
        engine().evaluate(context, out, "content", template);
        return out.toString();
    }
}
