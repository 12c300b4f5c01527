/*
 * Stand-in for Confluence: the base of the wiki renderer's (v2) macros. The stand-in renders storage
 * format only, so it calls none of their members.
 */
package com.atlassian.renderer.v2.macro;

public abstract class BaseMacro {
}
