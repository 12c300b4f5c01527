/*
 * Hands a single required "selector" parameter, escaped for a JavaScript string, to a template
 * together with a generated id. A missing selector stops rendering with an error.
 */
package com.bravelix.toolkit.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.bravelix.core.macros.BravelixNoBodyMacro;
import com.bravelix.theme.util.ThemePress;

import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;

@SuppressWarnings("unchecked")
public class CopyElementMacro extends BravelixNoBodyMacro {

	// ========================================================================================================

	public static final String TEMPLATE_NAME = "zen/templates/copy-element.vm";

	// ========================================================================================================

	public synchronized String execute ( Map parameters, String body, ConversionContext context ) throws com.atlassian.confluence.macro.MacroExecutionException {

		super.execute( parameters, body, context );

		if ( !hasStringValue( "selector" ) ) {
			throw new MacroExecutionException( "Missing selector parameter" );
		}

		// The value is read unescaped and escaped exactly once, for JavaScript; a quote in
		// div[title='a'] becomes \' inside the script string.
		velocityContextAdd( "selector", StringEscapeUtils.escapeJavaScript( stringValueUnescaped( "selector" ) ) );
		// The id passed as uniqueId is built by ThemePress.safeId from the "copy-element" prefix.
		velocityContextAdd( "uniqueId", ThemePress.safeId( "copy-element" ) );
		return renderTemplate( TEMPLATE_NAME );

	}

	// ========================================================================================================

}
