/* Stand-in for Confluence: the Velocity context Confluence's own templates start from. */
package com.atlassian.confluence.setup.webwork;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.context.Context;

import standin.Velocity;

public class ConfluenceVelocityManager {
    /** A new context with what every template gets (the plug-in's velocity context items, the request). */
    public static Context getConfluenceVelocityContext() {
        return new VelocityContext(Velocity.defaultContext());
    }
}
