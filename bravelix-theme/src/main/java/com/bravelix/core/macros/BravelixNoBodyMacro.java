package com.bravelix.core.macros;

import com.atlassian.confluence.macro.Macro;

/**
 * The base of the plug-in's macros that take no body.
 */
public abstract class BravelixNoBodyMacro extends BravelixBaseMacro {
	public Macro.BodyType getBodyType() {
		return Macro.BodyType.NONE;
	}
}
