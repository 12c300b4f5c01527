package com.bravelix.theme.conditions;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.theme.util.ThemePress;

import java.io.File;

public class BravelixDeveloperLicenseCondition extends BaseConfluenceCondition {

	/**
	 * Checks that the current user is logged in and either has a developer
	 * email address or the development mode file exists in the config location.
	 *
	 * @return Boolean value for validation
	 */
	protected boolean validDeveloperLicense() {
		// Anonymous users are rejected first, so getUser() is only reached for a logged-in user.
		return !Confluence.isAnonymousUser()
			&& ( Confluence.getUser().getEmail().endsWith( "@maker.example" )
				|| secretFileFound() );
	}

	/**
	 * Only the presence of the file matters. Its contents are never read.
	 */
	protected boolean secretFileFound() {
		return new File( ThemePress.getConfigLocation(), "enable_development_mode" )
			.exists();
	}

	@Override
	protected boolean shouldDisplay( WebInterfaceContext aContext ) {
		return validDeveloperLicense();
	}
}
