/* Stand-in for Confluence: the default values of a macro's Velocity context. */
package com.atlassian.confluence.renderer.radeox.macros;

import standin.Velocity;

import java.util.Map;

public class MacroUtils {
    /** A new map with what every template gets (the plug-in's velocity context items, the request). */
    public static Map<String, Object> defaultVelocityContext() {
        return Velocity.defaultContext();
    }
}
