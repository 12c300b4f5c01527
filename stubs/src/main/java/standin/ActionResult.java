/*
 * Stand-in for Confluence: the "velocity" result of the host's xwork actions: renders the result's view with
 * the host's Velocity 1.7 engine and default context, the action in the context as $action (and Confluence's
 * $generalUtil); a result with no view gives a plain page naming the result.
 */
package standin;

import com.atlassian.confluence.util.GeneralUtil;
import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.xwork.ActionInvocation;
import com.opensymphony.xwork.Result;
import com.opensymphony.xwork.ValidationAware;

import org.apache.velocity.VelocityContext;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.io.PrintWriter;

public class ActionResult implements Result {
    public static final String DEFAULT_PARAM = "location";
    private String location;
    /** The answer's type, the result's parameter contentType: HTML unless set. */
    private String contentType = "text/html;charset=UTF-8";

    public void setLocation(String location) {
        this.location = location;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void execute(ActionInvocation invocation) throws Exception {
        HttpServletRequest request = ServletActionContext.getRequest();
        HttpServletResponse response = ServletActionContext.getResponse();
        response.setContentType(contentType);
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
        VelocityContext context = new VelocityContext(Velocity.defaultContext());
        context.put("action", invocation.getAction());
        context.put("req", request);
        context.put("contextPath", request.getContextPath());
        context.put("generalUtil", new GeneralUtil());
        out.print(Velocity.renderTemplate(location.startsWith("/") ? location.substring(1) : location, context));
    }
}
