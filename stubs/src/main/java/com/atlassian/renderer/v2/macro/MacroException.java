/* Stand-in for Confluence: a wiki renderer (v2) macro that cannot render. */
package com.atlassian.renderer.v2.macro;

public class MacroException extends Exception {
}
