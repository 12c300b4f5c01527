/* Stand-in for Confluence: the xhtml-macro modules of the loaded plug-in, one instance per macro name. */
package standin;

import com.atlassian.confluence.macro.Macro;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Macros {
    private final Map<String, Macro> macros = new ConcurrentHashMap<>();

    void register(String name, Macro macro) {
        macros.put(name, macro);
    }

    /** The macro module registered under the name, or null. */
    public Macro get(String name) {
        return name == null ? null : macros.get(name);
    }
}
