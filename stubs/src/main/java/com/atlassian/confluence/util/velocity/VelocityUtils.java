/* Stand-in for Confluence: renders Velocity templates with the host's engine (standin.Velocity). */
package com.atlassian.confluence.util.velocity;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.context.Context;

import standin.Velocity;

import java.util.HashMap;
import java.util.Map;

public class VelocityUtils {
    /** Renders the template text. */
    public static String getRenderedContent(String template, Context context) {
        return Velocity.render(template, context);
    }

    public static String getRenderedContent(String template, Map<?, ?> context) {
        return Velocity.render(template, contextOf(context));
    }

    /** Renders the template at the path (classpath, or below the Confluence home). */
    public static String getRenderedTemplate(String templatePath, Context context) {
        return Velocity.renderTemplate(templatePath, context);
    }

    public static String getRenderedTemplate(String templatePath, Map<?, ?> context) {
        return Velocity.renderTemplate(templatePath, contextOf(context));
    }

    private static Context contextOf(Map<?, ?> values) {
        Map<String, Object> map = new HashMap<>();
        for (Map.Entry<?, ?> entry : values.entrySet()) map.put(String.valueOf(entry.getKey()), entry.getValue());
        return new VelocityContext(map);
    }
}
