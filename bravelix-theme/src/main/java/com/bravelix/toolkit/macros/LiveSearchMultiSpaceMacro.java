/*
 * Sets up the live search template for several spaces at once. Keys from the "spaceKeys"
 * parameter, split on commas or spaces, are kept only if Confluence.isSpace accepts them. The kept
 * keys are joined with spaces, and their names are joined with ", ". The names go to the template
 * as "space" inside a Space object created here that holds only the joined name.
 */
package com.bravelix.toolkit.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.TokenType;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.macros.BravelixNoBodyMacro;
import com.bravelix.core.util.BravelixList;
import com.bravelix.core.util.BravelixString;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@SuppressWarnings( value = { "unchecked" } )
public class LiveSearchMultiSpaceMacro extends BravelixNoBodyMacro {

	// ========================================================================================================

	public static final String TEMPLATE_NAME = "templates/extra/livesearch/livesearchmacro.vm";

	// ========================================================================================================

	public synchronized String execute ( Map parameters, String body, ConversionContext context ) throws MacroExecutionException {

		super.execute( parameters, body, context );

		List<String> spaceKeys = new ArrayList<String>();
		List<String> spaceNames = new ArrayList<String>();

		// For example, keys DOC, HR and XYZ, where XYZ is not a space, leave "DOC HR" as spaceKey
		// and the two space names joined with ", " as the name.
		for (String spaceKey : BravelixString.splitCommaOrSpaceSeparated( stringValue( "spaceKeys" ) ) ) {
			if ( Confluence.isSpace( spaceKey ) ) {
				// Keys and names are added together, so position i in both lists refers to the
				// same space.
				spaceKeys.add( spaceKey );
				spaceNames.add( Confluence.getSpaceName( spaceKey ) );

			}
		}

		velocityContextAdd( "spaceKey", new BravelixList( spaceKeys ).join( " " ) );
		// This Space exists only to carry the joined name to the template; it has no key set.
		Space space = new Space();
		space.setName( new BravelixList( spaceNames ).join( ", " ) );
		velocityContextAdd( "space", space );

		return renderTemplate( TEMPLATE_NAME );

	}

	// ========================================================================================================

	public TokenType getTokenType ( @SuppressWarnings("rawtypes") Map parameters, String body, RenderContext context ) {
		// Reports inline output for the older rendering path, matching the inline output of the
		// other macros here.
		return TokenType.INLINE;
	}

	// ========================================================================================================

}
