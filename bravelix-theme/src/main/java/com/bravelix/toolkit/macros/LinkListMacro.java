/*
 * Turns the links found in the macro body into a list for a template, keeping only some of them.
 * Each extracted link is cast to a content link. A link is kept when its destination is missing
 * and Confluence.canCreate allows the current space, or when ThemePress.canView allows its
 * destination. Any link whose cast or lookup throws is skipped, and the loop moves on to the next
 * link.
 */
package com.bravelix.toolkit.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.links.linktypes.AbstractContentEntityLink;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.renderer.links.Link;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.macros.BravelixBaseMacro;
import com.bravelix.theme.util.ThemePress;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@SuppressWarnings( value = { "unchecked" } )
public class LinkListMacro extends BravelixBaseMacro {

	// ========================================================================================================

	public static final String TEMPLATE_NAME = "zen/templates/link-list.vm";

	// ========================================================================================================

	public synchronized String execute ( Map parameters, String body, ConversionContext context ) throws MacroExecutionException {

		super.execute( parameters, body, context );

		Iterator<Link> it = extractLinks( body ).iterator();
		List allowedLinks = new ArrayList<AbstractContentEntityLink>();

		while ( it.hasNext() ) {
			try {

				// A link of another Link type fails this cast and is caught below, so only content
				// links can reach the list.
				AbstractContentEntityLink link = (AbstractContentEntityLink) it.next();
				if (link == null)
					continue;

				ContentEntityObject ceo = link.getDestinationContent();
				// && binds tighter than ||, so this reads as (no destination and can create) or
				// (can view the destination).
				if ( (ceo == null) && Confluence.canCreate( getSpace() ) || ThemePress.canView( link.getDestinationContent() ) ) {
					allowedLinks.add( link );
				}
			} catch ( Exception ex ) {
				// links that cannot be resolved are skipped
			}
		}
		// When no link passes the checks, an empty list is passed.
		velocityContextAdd( "link-list", allowedLinks );
		return renderTemplate( TEMPLATE_NAME );

	}

	// ========================================================================================================

	public Macro.OutputType getOutputType () {
		return Macro.OutputType.INLINE;
	}

	// ========================================================================================================

}
