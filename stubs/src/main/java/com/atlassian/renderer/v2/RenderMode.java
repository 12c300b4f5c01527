/* Stand-in for Confluence: how the wiki renderer (v2) renders a macro's body. */
package com.atlassian.renderer.v2;

public final class RenderMode {
    public static final RenderMode ALL = new RenderMode();
    public static final RenderMode INLINE = new RenderMode();
    public static final RenderMode COMPATIBILITY_MODE = new RenderMode();

    private RenderMode() {
    }
}
