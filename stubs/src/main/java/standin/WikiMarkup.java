/*
 * Stand-in for Confluence: converts the wiki markup the plug-in feeds the host to storage format:
 * macros ({name:default|key=value}body{name}, or without body), paragraphs, headings (h1. to h6.)
 * and links ([Title], [alias|SPACE:Title], [alias|http://...]). Lines of any other block markup
 * (lists, tables, quotes...) are kept as text and reported in the errors.
 */
package standin;

import com.atlassian.confluence.content.render.xhtml.definition.RichTextMacroBody;
import com.atlassian.confluence.xhtml.api.MacroDefinition;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts wiki text to storage format in passes: blocks cuts out each macro that has a closing
 * tag, which closing finds by counting nested openers of the same name only when they carry
 * parameters, and converts that macro's body recursively; text turns the rest into paragraphs,
 * headings and body-less macros; inline escapes the text between links and inline macros. Unlike
 * Confluence, which converts inline formatting such as bold or italic inside a line, this stub
 * keeps it as escaped text.
 */
public class WikiMarkup {
    private static final Pattern MACRO = Pattern.compile("\\{([\\w-]+)(?::([^}]*))?\\}");
    private static final Pattern INLINE = Pattern.compile("\\[([^\\]]+)\\]|" + MACRO.pattern());
    private static final Pattern HEADING = Pattern.compile("h([1-6])\\.\\s+(.*)");
    private static final Pattern OTHER_BLOCK = Pattern.compile("([*#-]+\\s|\\||bq\\.|----).*");

    private final List<RuntimeException> errors;

    private WikiMarkup(List<RuntimeException> errors) {
        this.errors = errors;
    }

    public static String toStorage(String wiki, List<RuntimeException> errors) {
        return new WikiMarkup(errors).blocks(wiki == null ? "" : wiki);
    }

    /** Macros with a body are blocks of their own; the text between them becomes paragraphs and headings. */
    private String blocks(String wiki) {
        StringBuilder out = new StringBuilder();
        Matcher macro = MACRO.matcher(wiki);
        int done = 0;
        int from = 0;
        while (macro.find(from)) {
            from = macro.end();
            int close = closing(wiki, macro.group(1), macro.end());
            if (close < 0) continue;
            out.append(text(wiki.substring(done, macro.start())));
            out.append(macro(macro.group(1), macro.group(2), blocks(wiki.substring(macro.end(), close))));
            done = from = close + macro.group(1).length() + 2;
        }
        return out.append(text(wiki.substring(done))).toString();
    }

    /** Where the bare {name} that ends the macro's body starts, or -1 when the macro has no body. */
    private static int closing(String wiki, String name, int from) {
        Matcher macro = MACRO.matcher(wiki);
        int depth = 0;
        while (macro.find(from)) {
            from = macro.end();
            if (!macro.group(1).equals(name)) continue;
            if (macro.group(2) != null) depth++;
            else if (depth == 0) return macro.start();
            else depth--;
        }
        return -1;
    }

    private String text(String text) {
        StringBuilder out = new StringBuilder();
        StringBuilder paragraph = new StringBuilder();
        for (String line : text.split("\r?\n")) {
            String trimmed = line.trim();
            Matcher heading = HEADING.matcher(trimmed);
            Matcher macro = MACRO.matcher(trimmed);
            if (trimmed.isEmpty() || heading.matches() || macro.matches()) {
                if (paragraph.length() > 0) out.append("<p>").append(paragraph).append("</p>");
                paragraph.setLength(0);
                if (heading.matches()) {
                    out.append("<h").append(heading.group(1)).append('>').append(inline(heading.group(2)))
                            .append("</h").append(heading.group(1)).append('>');
                } else if (macro.matches()) {
                    out.append(macro(macro.group(1), macro.group(2), null));
                }
                continue;
            }
            if (OTHER_BLOCK.matcher(trimmed).matches()) {
                errors.add(new IllegalArgumentException("Cannot convert this wiki markup: " + trimmed));
            }
            if (paragraph.length() > 0) paragraph.append("<br />");
            paragraph.append(inline(trimmed));
        }
        if (paragraph.length() > 0) out.append("<p>").append(paragraph).append("</p>");
        return out.toString();
    }

    /** Text with its links and body-less macros. */
    private String inline(String text) {
        StringBuilder out = new StringBuilder();
        Matcher token = INLINE.matcher(text);
        int done = 0;
        while (token.find()) {
            out.append(StorageFormat.escape(text.substring(done, token.start()), false));
            out.append(token.group(1) != null ? link(token.group(1)) : macro(token.group(2), token.group(3), null));
            done = token.end();
        }
        return out.append(StorageFormat.escape(text.substring(done), false)).toString();
    }

    private String link(String link) {
        int bar = link.indexOf('|');
        String alias = bar < 0 ? null : link.substring(0, bar).trim();
        String target = link.substring(bar + 1).trim();
        if (target.contains("://") || target.startsWith("mailto:")) {
            return "<a href=\"" + StorageFormat.escape(target, true) + "\">" + StorageFormat.escape(alias == null ? target : alias, false) + "</a>";
        }
        // Confluence converts anchor, attachment and user links, but this stub keeps them as
        // escaped text and reports an error.
        if (target.startsWith("#") || target.startsWith("^") || target.startsWith("~")) {
            errors.add(new IllegalArgumentException("Cannot convert this wiki link: [" + link + "]"));
            return StorageFormat.escape("[" + link + "]", false);
        }
        int colon = target.indexOf(':');
        String space = colon < 0 ? "" : " ri:space-key=\"" + StorageFormat.escape(target.substring(0, colon), true) + "\"";
        String title = target.substring(colon + 1);
        return "<ac:link><ri:page" + space + " ri:content-title=\"" + StorageFormat.escape(title, true) + "\" />"
                + (alias == null ? "" : "<ac:plain-text-link-body><![CDATA[" + alias + "]]></ac:plain-text-link-body>") + "</ac:link>";
    }

    /** A macro of the parameters "default|key=value|..." and the body in storage format (null: no body). */
    private static String macro(String name, String parameterText, String body) {
        MacroDefinition macro = new MacroDefinition();
        macro.setName(name);
        Map<String, String> parameters = new LinkedHashMap<>();
        if (parameterText != null && !parameterText.isEmpty()) {
            for (String parameter : parameterText.split("\\|")) {
                int equals = parameter.indexOf('=');
                if (equals < 0) macro.setDefaultParameterValue(parameter);
                else parameters.put(parameter.substring(0, equals), parameter.substring(equals + 1));
            }
        }
        macro.setParameters(parameters);
        if (body != null) macro.setBody(new RichTextMacroBody(body));
        return StorageFormat.toStorage(macro);
    }
}
