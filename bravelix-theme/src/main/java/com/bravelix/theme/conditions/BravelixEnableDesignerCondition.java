package com.bravelix.theme.conditions;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.atlassian.confluence.spaces.Space;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.theme.util.ThemePress;

/**
 * Returns "true" if the Bravelix Theme Designer should be viewable in the
 * Confluence UI.
 */
public class BravelixEnableDesignerCondition extends BaseConfluenceCondition {

	@Override
	protected boolean shouldDisplay( WebInterfaceContext aContext ) {
		Space space = aContext.getSpace();
		// In a space, the space must use the Bravelix theme and the user must administer the space
		// or edit the page. Elsewhere, only Confluence administrators qualify, and never inside
		// the admin console.
		if ( space != null ) {
			return ThemePress.isBravelix( space )
				&& ( Confluence.canAdministerSpace( space )
					|| Confluence.canEdit( aContext.getPage() ) );
		} else {
			// Site-level
			return Confluence.isConfluenceAdministrator()
				&& !Confluence.isViewingAdminConsole();
		}
	}
}
