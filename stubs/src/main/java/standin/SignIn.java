/*
 * Stand-in for Confluence: the sign-in. A request names its user with HTTP basic auth (wrong credentials get a
 * 401); without credentials it is anonymous. Each request sets its user and itself for the thread that serves it.
 * As in Confluence, the administration pages (paths below /admin/) are for site administrators only.
 */
package standin;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.core.filters.ServletContextThreadLocal;
import com.atlassian.spring.container.ContainerManager;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class SignIn {
    /** Sets the request's user; false, after answering 401, when the credentials are wrong. */
    static boolean begin(HttpServletRequest request, HttpServletResponse response) throws IOException {
        ServletContextThreadLocal.setRequest(request);
        AuthenticatedUserThreadLocal.set(null);
        String header = request.getHeader("Authorization");
        if (header == null || !header.startsWith("Basic ")) return true;
        String[] credentials;
        try {
            credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
        } catch (IllegalArgumentException ex) {
            credentials = new String[0];
        }
        UserAccessor userAccessor = (UserAccessor) ContainerManager.getComponent("userAccessor");
        if (credentials.length == 2 && userAccessor.authenticate(credentials[0], credentials[1])) {
            AuthenticatedUserThreadLocal.set(userAccessor.getUser(credentials[0]));
            return true;
        }
        challenge(response);
        return false;
    }

    /** False, after answering 403 (401 for anonymous), when a path below /admin/ is asked for by a non-administrator. */
    static boolean mayOpen(String path, HttpServletResponse response) throws IOException {
        if (!path.startsWith("/admin/") || ((PermissionManager) ContainerManager.getComponent("permissionManager"))
                .isConfluenceAdministrator(AuthenticatedUserThreadLocal.get())) return true;
        if (AuthenticatedUserThreadLocal.get() == null) challenge(response);
        else response.sendError(HttpServletResponse.SC_FORBIDDEN);
        return false;
    }

    /** Asks the browser to sign in. */
    static void challenge(HttpServletResponse response) throws IOException {
        response.setHeader("WWW-Authenticate", "Basic realm=\"Confluence stand-in\"");
        response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
    }
}
