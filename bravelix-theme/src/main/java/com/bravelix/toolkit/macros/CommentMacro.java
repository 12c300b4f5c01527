/*
 * Suppresses its content. execute ignores its parameters, body and render context and returns an
 * empty string, so anything the macro wraps produces no output.
 */
package com.bravelix.toolkit.macros;

import com.atlassian.confluence.macro.Macro;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;
import com.bravelix.core.macros.BravelixBaseMacro;

import java.util.Map;

public class CommentMacro extends BravelixBaseMacro {

	// ========================================================================================================

	public synchronized String execute ( @SuppressWarnings("rawtypes") Map parameters, String body, RenderContext context ) throws MacroException {

		return "";

	}

	// ========================================================================================================

	public Macro.OutputType getOutputType () {
		// Inline output type, so the empty result does not add a block to the surrounding content.
		return Macro.OutputType.INLINE;
	}

	// ========================================================================================================

}
