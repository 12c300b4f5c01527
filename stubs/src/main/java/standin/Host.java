/*
 * Stand-in for Confluence: the small host program. It loads the plug-ins from the classpath, creates their
 * modules and serves them on localhost. Settings (system properties): standin.port (default 8090),
 * standin.home (default target/standin-home), standin.contextPath (default empty).
 */
package standin;

import com.atlassian.confluence.macro.browser.MacroParameterTypeParser;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.themes.ThemeManager;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.renderer.links.LinkResolver;
import com.atlassian.spring.container.ContainerContext;
import com.atlassian.spring.container.ContainerManager;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

public class Host {
    final File home;
    final String contextPath;
    final ThemeManager themeManager = new ThemeManager();
    final Macros macros = new Macros();
    List<LoadedPlugin> plugins;
    Modules modules;
    private Server server;

    Host(File home, String contextPath) {
        this.home = home;
        this.contextPath = contextPath;
    }

    /** Loads the plug-ins and serves them on localhost; port 0 picks a free port. */
    public static Host start(int port, File home, String contextPath) throws Exception {
        Host host = new Host(home, contextPath);
        host.run(port);
        return host;
    }

    private void run(int port) throws Exception {
        home.mkdirs();
        ContainerContext container = ContainerManager.getInstance().getContainerContext();
        container.putComponent("bootstrapManager", new BootstrapManager(contextPath, home));
        container.putComponent("themeManager", themeManager);
        ContentSetup.start(home, container);
        container.putComponent("xhtmlContent", new XhtmlContent(macros));
        container.putComponent("editRenderer", new EditRenderer());
        container.putComponent("linkResolver", new LinkResolver());
        container.putComponent("macroParameterTypeParser", new MacroParameterTypeParser());
        modules = new Modules();
        plugins = new PluginLoader(this).load();

        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("localhost");
        connector.setPort(port);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath(contextPath.isEmpty() ? "/" : contextPath);
        context.addServlet(new ServletHolder(new HostServlet(this)), "/*");
        server.setHandler(context);
        // webwork's multipart parser keeps uploads in the servlet context's temp folder
        File temp = new File(home, "temp");
        temp.mkdirs();
        context.setAttribute("javax.servlet.context.tempdir", temp);
        server.start();
        ContentSetup.serverStarted(container, "http://localhost:" + getPort() + contextPath);
        modules.start(context.getServletContext());
    }

    public int getPort() {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(System.getProperty("standin.port", "8090"));
        File home = new File(System.getProperty("standin.home", "target/standin-home"));
        Host host = start(port, home, System.getProperty("standin.contextPath", ""));
        System.out.println("Confluence stand-in with " + host.plugins.stream().map(plugin -> plugin.name).collect(Collectors.joining(", "))
                + " at http://localhost:" + host.getPort() + host.contextPath + "/");
        host.server.join();
    }
}
