package com.bravelix.theme.conditions;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.bravelix.theme.util.ThemePress;

/**
 * Returns "true" if the current {@link Space} uses theme "Bravelix".
 *
 */
public class BravelixSpaceCondition extends BaseConfluenceCondition {

	@Override
	protected boolean shouldDisplay( WebInterfaceContext aContext ) {
		// Outside a space the space is null. That case is decided by ThemePress.isBravelix.
		return ThemePress.isBravelix( aContext.getSpace() );
	}
}
