/* Stand-in for Confluence: HTML escaping for the host's own pages. */
package standin;

public class Html {
    public static String escape(String text) {
        if (text == null) return "";
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
