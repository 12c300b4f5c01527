/*
 * Stand-in for Confluence: the editor's HTML (as the component "editRenderer" writes it) back to storage format. A macro
 * placeholder (a table or an image with data-macro-name and data-macro-parameters) becomes the macro again; all
 * else is kept as it is.
 */
package standin;

import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.content.render.xhtml.definition.PlainTextMacroBody;
import com.atlassian.confluence.content.render.xhtml.definition.RichTextMacroBody;
import com.atlassian.confluence.xhtml.api.MacroDefinition;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * toStorage parses the editor HTML, and write walks each node's children. Text and CDATA are
 * escaped, and elements with data-macro-name are rebuilt by macro. Other elements are copied with
 * escaped attributes and written self-closed when empty, and all other node types are dropped. In
 * macro, an entry without '=' becomes the default parameter, and a cell holding only a pre element
 * gives a plain-text body.
 */
public class EditorFormat {
    public static String toStorage(String editorHtml) throws XhtmlException {
        return write(StorageFormat.parse(editorHtml));
    }

    private static String write(Node parent) {
        StringBuilder out = new StringBuilder();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
                out.append(StorageFormat.escape(node.getNodeValue(), false));
            } else if (node.getNodeType() == Node.ELEMENT_NODE) {
                Element element = (Element) node;
                out.append(element.hasAttribute("data-macro-name") ? StorageFormat.toStorage(macro(element)) : tag(element));
            }
        }
        return out.toString();
    }

    private static String tag(Element element) {
        StringBuilder out = new StringBuilder("<").append(element.getTagName());
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            out.append(' ').append(attributes.item(i).getNodeName()).append("=\"")
                    .append(StorageFormat.escape(attributes.item(i).getNodeValue(), true)).append('"');
        }
        return element.getFirstChild() == null ? out.append(" />").toString()
                : out.append('>').append(write(element)).append("</").append(element.getTagName()).append('>').toString();
    }

    /** The macro of a placeholder: "default|name=value|..." are its parameters, the placeholder's cell its body. */
    private static MacroDefinition macro(Element placeholder) {
        Map<String, String> parameters = new LinkedHashMap<>();
        String defaultValue = null;
        String list = placeholder.getAttribute("data-macro-parameters");
        for (String parameter : list.isEmpty() ? new String[0] : list.split("\\|")) {
            int equals = parameter.indexOf('=');
            if (equals < 0) defaultValue = parameter;
            else parameters.put(parameter.substring(0, equals), parameter.substring(equals + 1));
        }
        MacroDefinition macro = new MacroDefinition(placeholder.getAttribute("data-macro-name"), null, defaultValue, parameters);
        Node cell = placeholder.getElementsByTagName("td").item(0);
        if (cell != null) {
            Node only = cell.getFirstChild();
            boolean plain = only != null && only.getNextSibling() == null && "pre".equals(only.getNodeName());
            macro.setBody(plain ? new PlainTextMacroBody(only.getTextContent()) : new RichTextMacroBody(write(cell)));
        }
        return macro;
    }
}
