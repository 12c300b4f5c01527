/*
 * Condition that shows its item to a signed-in user whose email ends in a hard-coded domain, or to
 * any signed-in user when a file named enable_bravelix_developer_mode exists in the ThemePress
 * config location.
 */
package com.bravelix.theme.conditions;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.theme.util.ThemePress;

import java.io.File;

@SuppressWarnings("deprecation")
public class BravelixDeveloperLicenseCondition extends BaseConfluenceCondition
	{
	public static boolean validDeveloperLicense()
		{
		// The anonymous check comes first, so getUser is only reached for a signed-in user.
		return 
			(!Confluence.isAnonymousUser()) && 
			(
			Confluence.getUser().getEmail().endsWith("@devteam.example") 
			|| 
			secretFileFound() 
			);
		}
	
	
	protected static boolean secretFileFound()
		{
		File secretFile = new File(ThemePress.getConfigLocation(), "enable_bravelix_developer_mode");
		return secretFile.exists();
		}
	

	/*
	 * shouldDisplay
	 * @return
	 */
	protected boolean shouldDisplay(WebInterfaceContext context)
		{  	
		return validDeveloperLicense();
		}
	}
