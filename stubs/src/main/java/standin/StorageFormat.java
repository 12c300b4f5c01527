/*
 * Stand-in for Confluence: reads storage format with the JDK's XML parser and writes it out again,
 * as storage format (each macro, nested ones first, through a MacroWriter), as view HTML (each macro
 * executed by its module) or as the editor's HTML.
 */
package standin;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.content.render.xhtml.definition.PlainTextMacroBody;
import com.atlassian.confluence.content.render.xhtml.definition.RichTextMacroBody;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.macro.browser.MacroParameterTypeParser;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.spring.container.ContainerManager;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StorageFormat {
    static final String AC = "http://atlassian.com/content";
    static final String RI = "http://atlassian.com/resource/identifier";
    private static final Set<String> VOID_ELEMENTS = Set.of("br", "hr", "img", "input", "col", "meta", "link", "area", "wbr");
    private static final Pattern ENTITY = Pattern.compile("&([A-Za-z][A-Za-z0-9]*);");
    private static final Map<String, Integer> ENTITIES = new HashMap<>();
    static {
        // Only the Latin-1 entity names and the few listed below become numeric character
        // references. Any other named entity, such as &hearts;, reaches the XML parser undeclared,
        // and parse then throws XhtmlException, whereas Confluence accepts the full set of XHTML
        // named entities in storage format.
        String latin1 = "nbsp iexcl cent pound curren yen brvbar sect uml copy ordf laquo not shy reg macr deg plusmn sup2 sup3"
                + " acute micro para middot cedil sup1 ordm raquo frac14 frac12 frac34 iquest Agrave Aacute Acirc Atilde Auml"
                + " Aring AElig Ccedil Egrave Eacute Ecirc Euml Igrave Iacute Icirc Iuml ETH Ntilde Ograve Oacute Ocirc Otilde"
                + " Ouml times Oslash Ugrave Uacute Ucirc Uuml Yacute THORN szlig agrave aacute acirc atilde auml aring aelig"
                + " ccedil egrave eacute ecirc euml igrave iacute icirc iuml eth ntilde ograve oacute ocirc otilde ouml divide"
                + " oslash ugrave uacute ucirc uuml yacute thorn yuml";
        int code = 160;
        for (String name : latin1.split(" ")) ENTITIES.put(name, code++);
        String[] others = ("ensp 8194 emsp 8195 thinsp 8201 zwnj 8204 zwj 8205 ndash 8211 mdash 8212 lsquo 8216 rsquo 8217"
                + " sbquo 8218 ldquo 8220 rdquo 8221 bdquo 8222 dagger 8224 bull 8226 hellip 8230 prime 8242 lsaquo 8249"
                + " rsaquo 8250 euro 8364 trade 8482 larr 8592 uarr 8593 rarr 8594 darr 8595 harr 8596").split(" ");
        for (int i = 0; i < others.length; i += 2) ENTITIES.put(others[i], Integer.parseInt(others[i + 1]));
    }
    private static final MacroParameterTypeParser TYPE_PARSER = new MacroParameterTypeParser();

    /** What takes the place of a macro when storage format is written out again. */
    public interface MacroWriter {
        String write(MacroDefinition macro) throws XhtmlException;
    }

    private enum Mode {
        STORAGE, VIEW, EDITOR
    }

    private final Mode mode;
    private final MacroWriter macroWriter;
    private final ConversionContext context;
    private final Macros macros;
    private final StringBuilder out = new StringBuilder();

    private StorageFormat(Mode mode, MacroWriter macroWriter, ConversionContext context, Macros macros) {
        this.mode = mode;
        this.macroWriter = macroWriter;
        this.context = context;
        this.macros = macros;
    }

    /** The storage format with each macro, nested macros first, replaced by what the writer gives for it. */
    public static String rewrite(String storage, ConversionContext context, MacroWriter macroWriter) throws XhtmlException {
        return new StorageFormat(Mode.STORAGE, macroWriter, context, null).write(parse(storage));
    }

    /** View HTML: each macro is executed by the macro module registered under its name. */
    public static String toView(String storage, ConversionContext context, Macros macros) throws XhtmlException {
        return new StorageFormat(Mode.VIEW, null, context, macros).write(parse(storage));
    }

    /** The editor's HTML: macros become placeholders that carry their name, parameters and body. */
    public static String toEditor(String storage, ConversionContext context) throws XhtmlException {
        return new StorageFormat(Mode.EDITOR, null, context, null).write(parse(storage));
    }

    /** The storage format of one macro. */
    public static String toStorage(MacroDefinition macro) {
        StringBuilder s = new StringBuilder("<ac:structured-macro ac:name=\"").append(escape(macro.getName(), true))
                .append("\" ac:schema-version=\"")
                .append(macro.getStorageVersion() == null ? "1" : escape(macro.getStorageVersion(), true)).append("\">");
        if (macro.getDefaultParameterValue() != null) {
            s.append("<ac:parameter ac:name=\"\">").append(escape(macro.getDefaultParameterValue(), false)).append("</ac:parameter>");
        }
        for (Map.Entry<String, String> parameter : macro.getParameters().entrySet()) {
            if (parameter.getValue() == null) continue;
            s.append("<ac:parameter ac:name=\"").append(escape(parameter.getKey(), true)).append("\">")
                    .append(escape(parameter.getValue(), false)).append("</ac:parameter>");
        }
        String body = macro.getBodyText();
        if (macro.getBody() instanceof PlainTextMacroBody && !body.isEmpty()) {
            s.append("<ac:plain-text-body><![CDATA[").append(body.replace("]]>", "]]]]><![CDATA[>")).append("]]></ac:plain-text-body>");
        } else if (!body.isEmpty()) {
            s.append("<ac:rich-text-body>").append(body).append("</ac:rich-text-body>");
        }
        return s.append("</ac:structured-macro>").toString();
    }

    /** The fragment inside a root element that declares the ac: and ri: prefixes; HTML entities become characters. */
    static Element parse(String storage) throws XhtmlException {
        Matcher entities = ENTITY.matcher(storage == null ? "" : storage);
        StringBuilder xml = new StringBuilder("<storage xmlns:ac=\"" + AC + "\" xmlns:ri=\"" + RI + "\">");
        while (entities.find()) {
            Integer code = ENTITIES.get(entities.group(1));
            entities.appendReplacement(xml, code == null ? "$0" : "&#" + code + ";");
        }
        entities.appendTail(xml).append("</storage>");
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setErrorHandler(new DefaultHandler());
            return builder.parse(new InputSource(new StringReader(xml.toString()))).getDocumentElement();
        } catch (SAXException | IOException | ParserConfigurationException ex) {
            throw new XhtmlException("Cannot read the storage format: " + ex.getMessage(), ex);
        }
    }

    private String write(Node parent) throws XhtmlException {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.TEXT_NODE) {
                out.append(escape(node.getNodeValue(), false));
            } else if (node.getNodeType() == Node.CDATA_SECTION_NODE) {
                out.append(mode == Mode.STORAGE ? "<![CDATA[" + node.getNodeValue() + "]]>" : escape(node.getNodeValue(), false));
            } else if (node.getNodeType() == Node.COMMENT_NODE) {
                out.append("<!--").append(node.getNodeValue()).append("-->");
            } else if (node.getNodeType() == Node.ELEMENT_NODE) {
                writeElement((Element) node);
            }
        }
        return out.toString();
    }

    /** The children of the element, written in this writer's mode on their own. */
    private String nested(Node parent) throws XhtmlException {
        return new StorageFormat(mode, macroWriter, context, macros).write(parent);
    }

    private void writeElement(Element element) throws XhtmlException {
        boolean confluence = AC.equals(element.getNamespaceURI()) || RI.equals(element.getNamespaceURI());
        if (isAc(element, "structured-macro")) {
            if (mode == Mode.STORAGE) out.append(macroWriter.write(definition(element, macroWriter)));
            else if (mode == Mode.VIEW) out.append(execute(element));
            else out.append(placeholder(element));
        } else if (mode == Mode.STORAGE || !confluence) {
            writeTag(element, confluence);
        } else if (isAc(element, "link")) {
            link(element);
        } else if (isAc(element, "image")) {
            // Only an ri:attachment source is looked up here. An ac:image that points at an
            // ri:url, or whose attachment cannot be found, writes nothing at all, whereas
            // Confluence renders an image from an ri:url source as an img with that address.
            Attachment attachment = attachment(child(element, RI, "attachment"));
            if (attachment != null) out.append("<img src=\"").append(escape(url(attachment.getDownloadPath()), true)).append("\" />");
        } else if (AC.equals(element.getNamespaceURI())) {
            // Any other ac: element, such as ac:emoticon or ac:task-list, yields only its
            // children's output, so an empty ac:emoticon disappears. Confluence renders each of
            // these as HTML of its own. An ri: element that reaches this point outside a link or
            // image writes nothing.
            write(element);
        }
    }

    private void writeTag(Element element, boolean confluence) throws XhtmlException {
        out.append('<').append(element.getTagName());
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Node attribute = attributes.item(i);
            if (attribute.getNodeName().startsWith("xmlns")) continue;
            out.append(' ').append(attribute.getNodeName()).append("=\"").append(escape(attribute.getNodeValue(), true)).append('"');
        }
        if (element.getFirstChild() == null && (confluence || VOID_ELEMENTS.contains(element.getTagName()))) {
            out.append(" />");
        } else {
            out.append('>');
            write(element);
            out.append("</").append(element.getTagName()).append('>');
        }
    }

    /** The macro as definition; its rich text body is written as storage format by the macro writer. */
    private static MacroDefinition definition(Element element, MacroWriter bodyWriter) throws XhtmlException {
        MacroDefinition macro = new MacroDefinition();
        macro.setName(element.getAttributeNS(AC, "name"));
        String version = element.getAttributeNS(AC, "schema-version");
        macro.setStorageVersion(version.isEmpty() ? null : version);
        Map<String, String> parameters = new LinkedHashMap<>();
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (!(node instanceof Element)) continue;
            Element child = (Element) node;
            if (isAc(child, "parameter")) {
                String name = child.getAttributeNS(AC, "name");
                if (name.isEmpty()) macro.setDefaultParameterValue(child.getTextContent());
                else parameters.put(name, child.getTextContent());
            } else if (isAc(child, "rich-text-body")) {
                macro.setBody(new RichTextMacroBody(new StorageFormat(Mode.STORAGE, bodyWriter, null, null).write(child)));
            } else if (isAc(child, "plain-text-body")) {
                macro.setBody(new PlainTextMacroBody(child.getTextContent()));
            }
        }
        macro.setParameters(parameters);
        macro.setTypedParameters(TYPE_PARSER.parseMacroParameters(macro.getName(), parameters, null));
        return macro;
    }

    /**
     * Executes the macro module of the macro's name. The default parameter is handed over as "0". A
     * macro whose body type is rich text gets its body as view HTML, any other its body as it is stored.
     */
    private String execute(Element element) throws XhtmlException {
        MacroDefinition definition = definition(element, StorageFormat::toStorage);
        Macro macro = macros.get(definition.getName());
        if (macro == null) return error("Unknown macro: '" + definition.getName() + "'");
        Map<String, String> parameters = new LinkedHashMap<>(definition.getParameters());
        if (definition.getDefaultParameterValue() != null) parameters.put("0", definition.getDefaultParameterValue());
        Element richText = child(element, AC, "rich-text-body");
        String body = richText != null && macro.getBodyType() == Macro.BodyType.RICH_TEXT ? nested(richText) : definition.getBodyText();
        try {
            return macro.execute(parameters, body, context);
        } catch (MacroExecutionException | RuntimeException ex) {
            return error("Error rendering macro '" + definition.getName() + "': " + ex.getMessage());
        }
    }

    private static String error(String message) {
        return "<div class=\"error\"><span class=\"error\">" + escape(message, false) + "</span></div>";
    }

    /** The editor's form of a macro: a table with the body, or an image when there is no body. */
    private String placeholder(Element element) throws XhtmlException {
        MacroDefinition macro = definition(element, StorageFormat::toStorage);
        StringBuilder parameters = new StringBuilder(macro.getDefaultParameterValue() == null ? "" : macro.getDefaultParameterValue());
        for (Map.Entry<String, String> parameter : macro.getParameters().entrySet()) {
            if (parameters.length() > 0) parameters.append('|');
            parameters.append(parameter.getKey()).append('=').append(parameter.getValue());
        }
        String data = " data-macro-name=\"" + escape(macro.getName(), true) + "\" data-macro-parameters=\""
                + escape(parameters.toString(), true) + "\"";
        Element richText = child(element, AC, "rich-text-body");
        if (richText != null) {
            return "<table class=\"wysiwyg-macro\"" + data + "><tbody><tr><td class=\"wysiwyg-macro-body\">" + nested(richText)
                    + "</td></tr></tbody></table>";
        }
        if (macro.getBody() instanceof PlainTextMacroBody) {
            return "<table class=\"wysiwyg-macro\"" + data + "><tbody><tr><td class=\"wysiwyg-macro-body\"><pre>"
                    + escape(macro.getBodyText(), false) + "</pre></td></tr></tbody></table>";
        }
        return "<img class=\"editor-inline-macro\"" + data + " />";
    }

    /** A link to a page (ri:page) or to an attachment (ri:attachment), with its link body or the target's title. */
    private void link(Element element) throws XhtmlException {
        Element plainBody = child(element, AC, "plain-text-link-body");
        Element richBody = child(element, AC, "link-body");
        String text = plainBody != null ? escape(plainBody.getTextContent(), false) : richBody != null ? nested(richBody) : null;
        Element pageReference = child(element, RI, "page");
        Element attachmentReference = child(element, RI, "attachment");
        String href = null;
        if (pageReference != null) {
            AbstractPage page = page(pageReference);
            href = page == null ? null : url(page.getUrlPath());
            if (text == null) text = escape(pageReference.getAttributeNS(RI, "content-title"), false);
        } else if (attachmentReference != null) {
            Attachment attachment = attachment(attachmentReference);
            href = attachment == null ? null : url(attachment.getDownloadPath());
            if (text == null) text = escape(attachmentReference.getAttributeNS(RI, "filename"), false);
        }
        if (text == null) text = "";
        // Only ri:page and ri:attachment targets are resolved. A link to an ri:user, ri:space or
        // ri:blog-post, or to a page that does not exist, becomes a span with class unresolved.
        // Confluence links users, spaces and blog posts, and renders a link to a missing page as a
        // link to create it.
        out.append(href == null ? "<span class=\"unresolved\">" + text + "</span>"
                : "<a href=\"" + escape(href, true) + "\">" + text + "</a>");
    }

    /** The page of an ri:page: its space key, or the space of the content being converted. */
    private AbstractPage page(Element reference) {
        String spaceKey = reference.getAttributeNS(RI, "space-key");
        if (spaceKey.isEmpty() && context != null) spaceKey = context.getSpaceKey();
        PageManager pageManager = (PageManager) ContainerManager.getComponent("pageManager");
        return pageManager.getPage(spaceKey, reference.getAttributeNS(RI, "content-title"));
    }

    /** The file of an ri:attachment, attached to its ri:page or to the content being converted. */
    private Attachment attachment(Element reference) {
        if (reference == null) return null;
        Element pageReference = child(reference, RI, "page");
        ContentEntityObject content = pageReference != null ? page(pageReference) : context == null ? null : context.getEntity();
        if (content == null) return null;
        AttachmentManager attachmentManager = (AttachmentManager) ContainerManager.getComponent("attachmentManager");
        return attachmentManager.getAttachment(content, reference.getAttributeNS(RI, "filename"));
    }

    private static String url(String path) {
        return ((BootstrapManager) ContainerManager.getComponent("bootstrapManager")).getWebAppContextPath() + path;
    }

    private static boolean isAc(Element element, String localName) {
        return AC.equals(element.getNamespaceURI()) && localName.equals(element.getLocalName());
    }

    private static Element child(Element element, String namespace, String localName) {
        if (element == null) return null;
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && namespace.equals(node.getNamespaceURI()) && localName.equals(node.getLocalName())) {
                return (Element) node;
            }
        }
        return null;
    }

    static String escape(String text, boolean attribute) {
        String escaped = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return attribute ? escaped.replace("\"", "&quot;") : escaped;
    }
}
