/*
 * Lets a theme module take over how a page's storage format is chosen, read and saved.
 */
package com.bravelix.theme.module;

import com.atlassian.confluence.pages.AbstractPage;

public interface BravelixThemePlugin {
	public boolean overrideStorageFormatForPage(AbstractPage page);

	public String getStorageFormat(AbstractPage page);

	public void saveStorageFormat(AbstractPage page, String newStorageFormat);
}
