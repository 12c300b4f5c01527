/*
 * Sets up the defaults space keyed brikitthemepressdefault, creating it only when lookup returns
 * null, and records that key as the site master space key. Its home page is retitled .bravelix
 * when needed, then the menu, banner, header, footer and layout pages are fetched or created
 * through SpaceWrapper.
 */
package com.bravelix.theme.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.Space;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.theme.model.SpaceWrapper;
import com.bravelix.theme.settings.BravelixThemeSettings;

/*****************
 * SetupDefaultsAction
 ******************/
public class SetupDefaultsAction extends ConfluenceActionSupport
	{
	public String execute() throws Exception
		{
		Space defaultsSpace = Confluence.getSpace("brikitthemepressdefault");
		if (defaultsSpace == null)
			{
			defaultsSpace = Confluence.createSpace
				(
				"brikitthemepressdefault", 
				"Bravelix Theme Press Default", 
				"Bravelix Theme Press Default values for menus, headers, footers, banners, etc."
				);
			}
		// The key is set on every run, including when the space already existed.
		BravelixThemeSettings.setSiteMasterSpaceKey("brikitthemepressdefault");
		// Change the title of the home page
		Page defaultsHome = defaultsSpace.getHomePage();
		// Renaming only when the title differs means repeated runs leave an existing .bravelix
		// title untouched.
		if (!defaultsHome.getDisplayTitle().equals(".bravelix"))
			{
			Confluence.updatePageTitle(defaultsHome, ".bravelix");
			}
		Confluence.updatePageIgnoringDraft(defaultsHome, "", false);
		// Make sure the default menu, banner, header, footer and layout pages are created
		SpaceWrapper spaceWrapper = SpaceWrapper.get(defaultsSpace);
		spaceWrapper.getOrCreateMenu();
		spaceWrapper.getOrCreateBanner();
		spaceWrapper.getOrCreateHeader();
		spaceWrapper.getOrCreateFooter();
		spaceWrapper.getOrCreateLayout();
		return SUCCESS;
		}
	}
