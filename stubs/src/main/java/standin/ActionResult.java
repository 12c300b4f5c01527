/*
 * Stand-in for Confluence: the "velocity" result of the host's xwork actions: renders the result's view with
 * Velocity 1.7, the action in the context as $action; a result with no view gives a plain page naming the result.
 */
package standin;

import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.xwork.ActionInvocation;
import com.opensymphony.xwork.Result;
import com.opensymphony.xwork.ValidationAware;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.io.PrintWriter;
import java.util.Properties;

public class ActionResult implements Result {
    public static final String DEFAULT_PARAM = "location";
    private static VelocityEngine velocity;
    private String location;

    public void setLocation(String location) {
        this.location = location;
    }

    private static synchronized VelocityEngine velocity() {
        if (velocity == null) {
            Properties properties = new Properties();
            properties.setProperty("resource.loader", "class");
            properties.setProperty("class.resource.loader.class", "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
            properties.setProperty("input.encoding", "UTF-8");
            properties.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.JdkLogChute");
            velocity = new VelocityEngine(properties);
        }
        return velocity;
    }

    public void execute(ActionInvocation invocation) throws Exception {
        HttpServletRequest request = ServletActionContext.getRequest();
        HttpServletResponse response = ServletActionContext.getResponse();
        response.setContentType("text/html;charset=UTF-8");
        PrintWriter out = response.getWriter();
        if (location == null) {
            out.println("<html><head><title>" + Html.escape(invocation.getResultCode()) + "</title></head><body><h1>"
                    + Html.escape(invocation.getResultCode()) + "</h1>");
            if (invocation.getAction() instanceof ValidationAware) {
                for (Object error : ((ValidationAware) invocation.getAction()).getActionErrors()) {
                    out.println("<p class=\"error\">" + Html.escape(String.valueOf(error)) + "</p>");
                }
            }
            out.println("</body></html>");
            return;
        }
        VelocityContext context = new VelocityContext();
        context.put("action", invocation.getAction());
        context.put("req", request);
        context.put("contextPath", request.getContextPath());
        velocity().mergeTemplate(location.startsWith("/") ? location.substring(1) : location, "UTF-8", context, out);
    }
}
