/*
 * Stand-in for Confluence: the content's own URLs. /display/<SPACE> (to the home page), /display/<SPACE>/<Title>,
 * /display/<SPACE>/<yyyy>/<MM>/<dd>/<Title> and /pages/viewpage.action?pageId= show a page or blog post with its
 * body converted to HTML (or through the page decorator of the space's theme, see Layouts); /download/attachments/<pageId>/<file> serves an attached file; /download/temp/<file>
 * serves a temporary file to the user it was allowed to. The front page lists the spaces.
 */
package standin;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.importexport.GateKeeper;
import com.atlassian.confluence.importexport.ImportExportManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.history.UserContentHistory;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.user.User;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.stream.XMLStreamException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;

/**
 * serve tries the content URLs in turn and returns false only when none matches, which lets the
 * caller answer 404. For /display/ paths, the raw request URI is split and each segment is
 * URL-decoded. One segment redirects to the space's home page, and two or five segments go through
 * displayed. Five segments need a four-digit year and a one- or two-digit month and day, so
 * "KEY/2020/3/7/Title" asks for that day with month 3 set as Calendar index 2. Each content answer
 * passes permitted first, which sends 404, a sign-in challenge or 403. view renders through the
 * space theme's decorator when there is one, otherwise it converts the stored body, and it records
 * each view in the user's history. Temporary downloads answer 404 when the path contains "..", the
 * file is missing or the gate keeper refuses.
 */
public class ContentViews {
    /** Serves the path if it is one of the content's URLs; false if it is not. */
    static boolean serve(String path, HttpServletRequest request, HttpServletResponse response) throws IOException {
        PageManager pageManager = (PageManager) ContainerManager.getComponent("pageManager");
        if (path.startsWith("/display/")) {
            // The raw path, as Page.getUrlPath encodes titles ('+' for a space).
            String[] parts = request.getRequestURI().substring(request.getContextPath().length() + "/display/".length()).split("/");
            for (int i = 0; i < parts.length; i++) parts[i] = URLDecoder.decode(parts[i], StandardCharsets.UTF_8);
            if (parts.length == 1) {
                Space space = ((SpaceManager) ContainerManager.getComponent("spaceManager")).getSpace(parts[0]);
                if (space == null || space.getHomePage() == null) response.sendError(HttpServletResponse.SC_NOT_FOUND);
                else response.sendRedirect(request.getContextPath() + space.getHomePage().getUrlPath());
            } else {
                view(displayed(parts), request, response);
            }
        } else if (path.equals("/pages/viewpage.action")) {
            String id = request.getParameter("pageId");
            view(id == null || !id.matches("\\d+") ? null : pageManager.getAbstractPage(Long.parseLong(id)), request, response);
        } else if (path.startsWith("/download/attachments/")) {
            String[] parts = path.substring("/download/attachments/".length()).split("/", 2);
            AbstractPage page = parts.length < 2 || !parts[0].matches("\\d+") ? null : pageManager.getAbstractPage(Long.parseLong(parts[0]));
            AttachmentManager attachmentManager = (AttachmentManager) ContainerManager.getComponent("attachmentManager");
            Attachment attachment = page == null ? null : attachmentManager.getAttachment(page, parts[1]);
            if (permitted(attachment, response)) {
                send(attachmentManager.getAttachmentData(attachment), attachment.getContentType(), response);
            }
        } else if (path.startsWith(ImportExportManager.DOWNLOAD_PATH)) {
            File folder = ((ImportExportManager) ContainerManager.getComponent("importExportManager")).getTempFolder();
            File file = new File(folder, path.substring(ImportExportManager.DOWNLOAD_PATH.length()));
            GateKeeper gateKeeper = (GateKeeper) ContainerManager.getComponent("gateKeeper");
            if (path.contains("..") || !file.isFile() || !gateKeeper.isAccessPermitted(path, AuthenticatedUserThreadLocal.get())) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
            } else {
                String type = request.getParameter("contentType");
                send(Files.newInputStream(file.toPath()), type == null ? URLConnection.guessContentTypeFromName(file.getName()) : type, response);
            }
        } else {
            return false;
        }
        return true;
    }

    /** The page ("KEY/Title") or blog post ("KEY/yyyy/MM/dd/Title") of a /display/ path's decoded parts; null for none. */
    public static AbstractPage displayed(String[] parts) {
        PageManager pageManager = (PageManager) ContainerManager.getComponent("pageManager");
        if (parts.length == 2) return pageManager.getPage(parts[0], parts[1]);
        if (parts.length != 5 || !parts[1].matches("\\d{4}") || !parts[2].matches("\\d\\d?") || !parts[3].matches("\\d\\d?")) return null;
        Calendar day = Calendar.getInstance();
        day.set(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]) - 1, Integer.parseInt(parts[3]));
        return pageManager.getBlogPost(parts[0], parts[4], day);
    }

    /** The front page's list of the spaces, each linked to its home page. */
    static String spaces(HttpServletRequest request) {
        StringBuilder list = new StringBuilder("<ul class=\"spaces\">");
        for (Space space : ((SpaceManager) ContainerManager.getComponent("spaceManager")).getAllSpaces()) {
            list.append("<li><a href=\"").append(request.getContextPath()).append("/display/").append(Html.escape(space.getKey()))
                    .append("\">").append(Html.escape(space.getName())).append("</a></li>");
        }
        return list.append("</ul>").toString();
    }

    /**
     * The page's title and its body as HTML, or the page through its space theme's page decorator
     * (which renders the body itself); the view goes into the user's history.
     */
    private static void view(AbstractPage page, HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (!permitted(page, response)) return;
        String decorator = Layouts.decorator(page.getSpace(), Layouts.PAGE_DECORATOR);
        String html;
        try {
            html = decorator != null ? Layouts.decorate(decorator, page, request)
                    : ((XhtmlContent) ContainerManager.getComponent("xhtmlContent")).convertStorageToView(page.getBodyAsString(),
                    new DefaultConversionContext(new PageContext(page)));
        } catch (XMLStreamException | XhtmlException ex) {
            throw new IOException("Cannot show " + page, ex);
        }
        ((UserContentHistory) ContainerManager.getComponent("userContentHistory")).addToHistory(AuthenticatedUserThreadLocal.get(), page);
        response.setContentType("text/html;charset=UTF-8");
        PrintWriter out = response.getWriter();
        if (decorator != null) {
            out.print(html);
            return;
        }
        out.println("<html><head><title>" + Html.escape(page.getTitle()) + " - " + Html.escape(page.getSpace().getName())
                + "</title></head><body>");
        out.println("<h1 id=\"title-text\">" + Html.escape(page.getTitle()) + "</h1>");
        out.println("<div class=\"wiki-content\">" + html + "</div></body></html>");
    }

    /** Whether the user may view it; if not, answers 404 (missing), 401 (anonymous) or 403. */
    private static boolean permitted(Object content, HttpServletResponse response) throws IOException {
        User user = AuthenticatedUserThreadLocal.get();
        PermissionManager permissionManager = (PermissionManager) ContainerManager.getComponent("permissionManager");
        if (content == null) response.sendError(HttpServletResponse.SC_NOT_FOUND);
        else if (permissionManager.hasPermission(user, Permission.VIEW, content)) return true;
        else if (user == null) SignIn.challenge(response);
        else response.sendError(HttpServletResponse.SC_FORBIDDEN);
        return false;
    }

    private static void send(InputStream data, String contentType, HttpServletResponse response) throws IOException {
        response.setContentType(contentType == null ? "application/octet-stream" : contentType);
        try (InputStream in = data) {
            in.transferTo(response.getOutputStream());
        }
    }
}
