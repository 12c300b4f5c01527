/*
 * Checks how theme settings resolve for each space against the running host. A space uses its own
 * theme name, else the site default, and a theme that is not installed falls back to the default's
 * colours. A page's CSS bundle key follows its space's theme, media and theme list, and changes
 * after any theme change. Space-level Bandana entries stay with their own space. Each test changes
 * shared host state inside try and restores it in finally, with a cache reset, because that state
 * outlives the test.
 */
package com.bravelix.theme.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.confluence.pages.Page;
import com.bravelix.TestHost;
import com.bravelix.architect.model.BravelixSpace;
import com.bravelix.core.confluence.BravelixBandanaManager;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.theme.util.ThemePress;

import org.junit.BeforeClass;
import org.junit.Test;

public class BravelixThemeSettingsTest {
	@BeforeClass
	public static void startHost() throws Exception {
		// Starts the host once, before any test of the class runs.
		TestHost.host();
	}

	@Test
	public void aSpaceUsesItsOwnThemeElseTheSiteDefaultAndAnUninstalledThemeFallsBack() throws Exception {
		assertTrue(ThemePress.isBravelix("BRAND"));
		assertFalse(ThemePress.isBravelix("DOC"));
		assertEquals("demo", ThemeProperties.getDefaultThemeName());
		try {
			ThemeProperties.setDefaultThemeName("template");
			// Without this reset, settings cached under the earlier "demo" default could still
			// answer.
			BravelixThemeSettings.resetCaches();
			assertEquals("demo", BravelixSpace.get("BRAND").getThemeName());
			assertEquals("#1f5c99", BravelixThemeSettings.getPrimaryColor("BRAND"));
			assertEquals("template", BravelixSpace.get("DOC").getThemeName());
			assertEquals("#3d5a80", BravelixThemeSettings.getPrimaryColor("DOC"));

			BravelixThemeSettings.setTheme("TEAM", "gone");
			assertEquals("gone", BravelixSpace.get("TEAM").getThemeName());
			// This is the colour DOC got from the default "template", so an unknown theme name
			// resolves to the site default rather than failing.
			assertEquals("#3d5a80", BravelixThemeSettings.getPrimaryColor("TEAM"));
		}
		finally {
			// Puts TEAM and the default back as the other tests expect them, and resets so no
			// settings from this test stay cached.
			BravelixThemeSettings.setTheme("TEAM", null);
			ThemeProperties.setDefaultThemeName("demo");
			BravelixThemeSettings.resetCaches();
		}
	}

	@Test
	public void aPagesBundleKeyIsItsSpacesAndChangesWithTheThemeTheListsAndAReset() throws Exception {
		Page home = Confluence.getSpace("BRAND").getHomePage();
		String key = BravelixThemeSettings.cssBundle("all", "bravelix", null, "BRAND");
		// A page id with a null space key gives the same key as the page's space, so the key
		// belongs to the space, not the page.
		assertEquals(key, BravelixThemeSettings.cssBundle("all", "bravelix", String.valueOf(home.getId()), null));
		assertTrue(key.startsWith(BravelixThemeSettings.getSettingsCacheKey("demo") + "/"));
		// A different theme list or media gives a different key.
		assertFalse(key.equals(BravelixThemeSettings.cssBundle("all", "bravelix velocity", null, "BRAND")));
		assertFalse(key.equals(BravelixThemeSettings.cssBundle("print", "bravelix", null, "BRAND")));
		try {
			BravelixThemeSettings.setTheme("TEAM", "template");
			assertTrue(BravelixThemeSettings.cssBundle("all", "bravelix", null, "TEAM")
					.startsWith(BravelixThemeSettings.getSettingsCacheKey("template") + "/"));
		}
		finally {
			BravelixThemeSettings.setTheme("TEAM", null);
		}
		// BRAND's theme never changed, yet its earlier key no longer matches: changing TEAM's
		// theme changes the keys of other spaces too.
		assertFalse(key.equals(BravelixThemeSettings.cssBundle("all", "bravelix", null, "BRAND")));
	}

	@Test
	public void twoSpacesOnOneBrandEachKeepTheirOwnSpaceSettings() throws Exception {
		String delimiter = "com.zenfoundation.page.number.delimiter";
		try {
			BravelixBandanaManager.saveEntry(Confluence.getSpace("TEAM"), delimiter, "-");
			// The reset makes the new Bandana entry visible. BRAND keeps ".", while TEAM gets "-".
			BravelixThemeSettings.resetCaches();
			assertEquals(".", BravelixThemeSettings.getSettings("BRAND").getPageNumberDelimiter());
			assertEquals("-", BravelixThemeSettings.getSettings("TEAM").getPageNumberDelimiter());
		}
		finally {
			BravelixBandanaManager.deleteEntry(Confluence.getSpace("TEAM"), delimiter);
			BravelixThemeSettings.resetCaches();
		}
	}
}
