/* Stand-in for Confluence: routes the host's URLs to the plug-in's modules and resources. */
package standin;

import com.atlassian.confluence.plugin.descriptor.ThemeModuleDescriptor;
import com.atlassian.plugin.elements.ResourceDescriptor;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URLConnection;

public class HostServlet extends HttpServlet {
    private final Host host;

    HostServlet(Host host) {
        this.host = host;
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        String path = request.getPathInfo() == null ? "/" : request.getPathInfo();
        Velocity.request.set(request);
        // as Confluence's encoding filter does, every answer is in UTF-8
        response.setCharacterEncoding("UTF-8");
        if (!SignIn.begin(request, response) || !SignIn.mayOpen(path, response)) return;
        if (path.equals("/")) {
            frontPage(request, response);
        } else if (host.modules.serve(path, request, response)) {
            return;
        } else if (path.startsWith("/download/resources/")) {
            downloadResource(path.substring("/download/resources/".length()), response);
        } else if (!ContentViews.serve(path, request, response)) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }

    private void frontPage(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setContentType("text/html;charset=UTF-8");
        PrintWriter out = response.getWriter();
        out.println("<html><head><title>Confluence stand-in</title></head><body>");
        for (LoadedPlugin plugin : host.plugins) {
            out.println("<h1>" + Html.escape(plugin.name) + " (" + Html.escape(plugin.key) + ")</h1>");
            out.println("<table><tr><th>module</th><th>key</th><th>name</th></tr>");
            for (String[] module : plugin.moduleList) {
                out.println("<tr><td>" + Html.escape(module[0]) + "</td><td>" + Html.escape(module[1]) + "</td><td>"
                        + Html.escape(module[2]) + "</td></tr>");
            }
            out.println("</table>");
        }
        out.println(ContentViews.spaces(request));
        out.println(host.modules.webItems.menu(request));
        out.println("</body></html>");
    }

    /** /download/resources/&lt;complete-key&gt;/&lt;path&gt;: a file of one of the module's resources. */
    private void downloadResource(String rest, HttpServletResponse response) throws IOException {
        int slash = rest.indexOf('/');
        String completeKey = slash < 0 ? rest : rest.substring(0, slash);
        String path = slash < 0 ? "" : rest.substring(slash + 1);
        ThemeModuleDescriptor theme = null;
        // Only theme modules' resources are looked up here, whereas Confluence serves download
        // resources of other plug-in modules as well.
        for (ThemeModuleDescriptor descriptor : host.themeManager.getAvailableThemeDescriptors()) {
            if (descriptor.getCompleteKey().equals(completeKey)) theme = descriptor;
        }
        String location = theme == null || path.contains("..") ? null : resourceLocation(theme, path);
        InputStream in = location == null ? null : Thread.currentThread().getContextClassLoader().getResourceAsStream(location);
        if (in == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        String type = URLConnection.guessContentTypeFromName(location);
        if (location.endsWith(".css")) type = "text/css";
        if (location.endsWith(".js")) type = "application/javascript";
        response.setContentType(type == null ? "application/octet-stream" : type);
        try (InputStream stream = in) {
            stream.transferTo(response.getOutputStream());
        }
    }

    /**
     * A path that starts with a directory resource's name ("theme/css/x.css") is read below that
     * resource's location; any other path is read below the module's "theme/" resource.
     */
    private static String resourceLocation(ThemeModuleDescriptor theme, String path) {
        ResourceDescriptor themeFiles = null;
        for (ResourceDescriptor resource : theme.getResourceDescriptors()) {
            String name = resource.getName();
            if (name.endsWith("/") && path.startsWith(name)) return join(resource.getLocation(), path.substring(name.length()));
            if (name.equals(path)) return resource.getLocation();
            if (name.equals("theme/")) themeFiles = resource;
        }
        return themeFiles == null ? null : join(themeFiles.getLocation(), path);
    }

    private static String join(String location, String path) {
        return location.endsWith("/") ? location + path : location + "/" + path;
    }
}
