package com.bravelix;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.SpacePermission;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.spring.container.ContainerManager;
import com.bravelix.core.confluence.Confluence;

/**
 * The screen tests' own space, SCREENS, with the seed spaces' permissions: confluence-users may do all but
 * administer it, anonymous users may view it. Tests add their own pages to it.
 */
public class ScreensSpace {
	public static final String KEY = "SCREENS";
	private static int pages;

	public static synchronized Space space() throws Exception {
		TestHost.host();
		SpaceManager spaceManager = (SpaceManager) ContainerManager.getComponent("spaceManager");
		Space space = spaceManager.getSpace(KEY);
		if (space == null) {
			space = spaceManager.createSpace(KEY, "Screens", null, Confluence.getUser("admin"));
			SpacePermissionManager permissions = (SpacePermissionManager) ContainerManager.getComponent("spacePermissionManager");
			for (String type : SpacePermission.GENERIC_SPACE_PERMISSIONS) {
				if (!type.equals(SpacePermission.ADMINISTER_SPACE_PERMISSION)) { permissions.savePermission(type, space, "confluence-users", null); }
			}
			permissions.savePermission(SpacePermission.VIEWSPACE_PERMISSION, space, null, null);
		}
		return space;
	}

	/** A new page of the space, with the storage format as its body. */
	public static synchronized Page page(String storageFormat) throws Exception {
		Page page = new Page();
		page.setSpace(space());
		page.setTitle("Screen page " + ++pages);
		page.setBodyAsString(storageFormat);
		((PageManager) ContainerManager.getComponent("pageManager")).saveContentEntity(page, null, null);
		return page;
	}
}
