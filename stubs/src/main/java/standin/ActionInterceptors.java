/* Stand-in for Confluence: the host's interceptors in its base xwork package "default". */
package standin;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.opensymphony.xwork.ActionInvocation;
import com.opensymphony.xwork.interceptor.DefaultWorkflowInterceptor;
import com.opensymphony.xwork.interceptor.Interceptor;

public class ActionInterceptors {
    /** An action whose isPermitted() is false gives the result "notpermitted". */
    public static class Permission implements Interceptor {
        public void init() {
        }

        public void destroy() {
        }

        public String intercept(ActionInvocation invocation) throws Exception {
            Object action = invocation.getAction();
            return action instanceof ConfluenceActionSupport && !((ConfluenceActionSupport) action).isPermitted() ? "notpermitted"
                    : invocation.invoke();
        }
    }

    /** xwork's workflow (validate(), then "input" when there are errors), but doDefault, which shows a form, is not validated. */
    public static class Workflow extends DefaultWorkflowInterceptor {
        @Override
        public String intercept(ActionInvocation invocation) throws Exception {
            return "doDefault".equals(invocation.getProxy().getConfig().getMethodName()) ? invocation.invoke() : super.intercept(invocation);
        }
    }
}
