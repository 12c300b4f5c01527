/*
 * Renders an inline control that targets a page element by selector, using a template. Both
 * "selector" and "link-text" are required and are checked in that order, and rendering stops with
 * an error naming the first one missing. Each value is escaped for where it is used: the selector
 * for a JavaScript string and the link text for HTML.
 */
package com.bravelix.toolkit.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.util.GeneralUtil;
import com.bravelix.core.macros.BravelixNoBodyMacro;
import com.bravelix.theme.util.ThemePress;

import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;

@SuppressWarnings("unchecked")
public class ClickElementMacro extends BravelixNoBodyMacro {

	// ========================================================================================================

	public static final String TEMPLATE_NAME = "zen/templates/click-element.vm";

	// ========================================================================================================

	public synchronized String execute ( Map parameters, String body, ConversionContext context ) throws com.atlassian.confluence.macro.MacroExecutionException {

		super.execute( parameters, body, context );

		if ( !hasStringValue( "selector" ) ) {
			throw new MacroExecutionException( "Missing selector parameter" );
		}

		if ( !hasStringValue( "link-text" ) ) {
			throw new MacroExecutionException( "Missing link text parameter" );
		}

		// The unescaped value is read and escaped once here for JavaScript, so a selector such as
		// a[title='x'] keeps its quotes as \' inside a script string.
		velocityContextAdd( "selector", StringEscapeUtils.escapeJavaScript( stringValueUnescaped( "selector" ) ) );
		velocityContextAdd( "link-text", GeneralUtil.htmlEncode( stringValueUnescaped( "link-text" ) ) );
		// An id is built by ThemePress.safeId from the "click-element" prefix and passed to the
		// template as uniqueId.
		velocityContextAdd( "uniqueId", ThemePress.safeId( "click-element" ) );
		return renderTemplate( TEMPLATE_NAME );

	}

	// ========================================================================================================

}
