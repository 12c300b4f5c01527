/*
 * Tests the themepress servlet: per-space CSS and JavaScript bundles, raw and Velocity-rendered
 * theme files, the icon sprite and its CSS rules, byte-exact Content-Length, cache clearing on
 * events, and refusal of paths that step outside the theme folders. Bundle keys come from
 * BravelixThemeSettings.cssBundle or javascriptBundle for a space, and the servlet serves that
 * space's theme under them. Tests that copy the demo theme or switch a space's theme undo it in
 * finally. The icon tests also reset the caches, because bundle and settings caches outlive a
 * single test.
 */
package com.bravelix.theme.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.atlassian.confluence.event.events.plugin.PluginEnableEvent;
import com.atlassian.event.EventManager;
import com.atlassian.spring.container.ContainerManager;
import com.bravelix.TestHost;
import com.bravelix.architect.model.BravelixSpace;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixFile;
import com.bravelix.theme.settings.BravelixThemeSettings;
import com.bravelix.theme.settings.ThemeCssCache;
import com.bravelix.theme.settings.ThemePlugin;
import com.bravelix.theme.settings.ThemeSettingsCache;

import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

public class BravelixServletTest {
	private static final String SERVLET = "/plugins/servlet/themepress";

	@BeforeClass
	public static void startHost() throws Exception {
		// Started once for the class; the servlet requests below send no credentials.
		TestHost.host();
	}

	@Test
	public void aCssBundleForASpaceHoldsItsThemesColours() throws Exception {
		// BRAND uses the demo theme, so its bundle must carry that theme's primary, body and
		// heading colours.
		String key = BravelixThemeSettings.cssBundle("all", "bravelix", null, "BRAND");
		String[] css = TestHost.get(SERVLET + "/cssbundle/" + key + "/combined.css");
		assertEquals("200", css[0]);
		assertTrue(css[1].contains(".bravelix-primary { color: #1f5c99; }"));
		assertTrue(css[1].contains("body { color: #333333; background-color: #e6e6e6; }"));
		assertTrue(css[1].contains("h1 { color: #123a61; }"));

		// reload=1 with the space key rebuilds the bundle, and identical content shows the rebuild
		// gives the same output.
		String[] reloaded = TestHost.get(SERVLET + "/cssbundle/" + key + "/combined.css?reload=1&spaceKey=BRAND");
		assertEquals(css[1], reloaded[1]);
	}

	@Test
	public void aJavaScriptBundleHoldsTheCoreScriptsAndApartTheThemes() throws Exception {
		String key = BravelixThemeSettings.javascriptBundle("bravelix", null, "BRAND");
		// Without themejs only the core scripts are served; themejs=true serves the theme's
		// scripts, which set bravelix.brand.
		String[] core = TestHost.get(SERVLET + "/jsbundle/" + key + "/combined.js");
		assertEquals("200", core[0]);
		assertTrue(core[1].contains("var bravelix = bravelix || {};"));
		assertFalse(core[1].contains("bravelix.brand"));
		assertTrue(TestHost.get(SERVLET + "/jsbundle/" + key + "/combined.js?themejs=true")[1].contains("bravelix.brand = \"demo\";"));
	}

	@Test
	public void eachSpacesThemeScriptsAreThoseOfItsBrand() throws Exception {
		// A copy of demo whose zenExtraJavascript property is set to team. Giving TEAM this copy
		// makes TEAM's key serve the copy's script, while BRAND stays on demo.
		ThemePlugin.copy("demo", "testscripts");
		try {
			BravelixFile.write("bravelix.brand = \"team\";", ThemePlugin.getThemeFile("testscripts", "scripts/team.js"));
			ThemePlugin.apply("testscripts", "zenExtraJavascript", "team");
			BravelixSpace.get("TEAM").setThemeName("testscripts");
			String brand = BravelixThemeSettings.javascriptBundle("bravelix", null, "BRAND");
			String team = BravelixThemeSettings.javascriptBundle("bravelix", null, "TEAM");
			assertTrue(TestHost.get(SERVLET + "/jsbundle/" + brand + "/combined.js?themejs=true")[1].contains("bravelix.brand = \"demo\";"));
			assertTrue(TestHost.get(SERVLET + "/jsbundle/" + team + "/combined.js?themejs=true")[1].contains("bravelix.brand = \"team\";"));
		}
		finally {
			BravelixSpace.get("TEAM").setThemeName(null);
			ThemePlugin.removePlugin("testscripts");
		}
	}

	@Test
	public void themeFilesAreServed() throws Exception {
		// zenservlet serves files as stored, so velocity.css still holds the raw reference. The
		// /css path renders it for a space, substituting BRAND's primary colour.
		assertEquals("200", TestHost.get(SERVLET + "/zenservlet/designs/themes/demo/images/logo.png")[0]);
		assertTrue(TestHost.get(SERVLET + "/zenservlet/css/velocity.css")[1].contains("$!primaryColor"));
		assertTrue(TestHost.get(SERVLET + "/css/velocity.css?spaceKey=BRAND")[1].contains("#1f5c99"));
	}

	@Test
	public void theCoreCssPlacesEachIconOfTheBrandInItsSpriteRebuiltWhenTheIconsChange() throws Exception {
		// Reset first so the sprite and bundle are built from the current icons folder rather than
		// an earlier test's.
		BravelixThemeSettings.resetCaches();
		String bundle = SERVLET + "/cssbundle/" + BravelixThemeSettings.cssBundle("all", "bravelix", null, "BRAND") + "/combined.css";
		String sprite = SERVLET + "/zenservlet/designs/themes/demo/sprite/icons.png";
		assertTrue(TestHost.get(bundle)[1].contains(".bravelix-icon-page { background: url(/confluence" + sprite + ") -4px -4px no-repeat; }"));
		String[] png = TestHost.get(sprite);
		assertEquals("200", png[0]);
		assertTrue(png[1].startsWith("\uFFFDPNG"));
		try {
			File icons = ThemePlugin.getIconsDirectory("demo");
			// Adding star.png, a copy of page.png, must add a star rule on reload and change the
			// sprite bytes.
			Files.copy(new File(icons, "page.png").toPath(), new File(icons, "star.png").toPath());
			assertTrue(TestHost.get(bundle + "?reload=1&spaceKey=BRAND")[1].contains(".bravelix-icon-star { background: url(/confluence" + sprite + ")"));
			assertFalse(png[1].equals(TestHost.get(sprite)[1]));
		}
		finally {
			BravelixThemeSettings.resetCaches();
		}
	}

	@Test
	public void aSpaceOnABrandWithAnEmptyIconsFolderShowsItsPagesAndColoursWithNoIconRules() throws Exception {
		ThemePlugin.copy("demo", "testnoicons", true);
		try {
			// With the copy's icons folder emptied, the page still renders and its colour applies,
			// and the CSS holds no icon rules at all.
			for (File icon : ThemePlugin.getIconsDirectory("testnoicons").listFiles()) { icon.delete(); }
			ThemePlugin.apply("testnoicons", "primaryColor", "#abcdef");
			TestHost.get("/bravelix/brand/settheme.action?spaceKey=BRAND&themeName=testnoicons", "admin:admin");
			assertEquals("200", TestHost.get("/display/BRAND")[0]);
			String css = TestHost.get(SERVLET + "/cssbundle/" + BravelixThemeSettings.cssBundle("all", "bravelix", null, "BRAND") + "/combined.css")[1];
			assertTrue(css.contains("#abcdef") && !css.contains(".bravelix-icon-"));
		}
		finally {
			BravelixThemeSettings.setTheme("BRAND", "demo");
			ThemePlugin.removePlugin("testnoicons");
		}
	}

	/** The servlet's Content-Length for the path is the number of bytes it sends. */
	private static void assertLengthInBytes(String path) throws Exception {
		// Opens its own connection instead of using TestHost so the raw Content-Length header can
		// be compared with the bytes actually read.
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + TestHost.host().getPort() + "/confluence" + SERVLET + path)
				.openConnection();
		// The non-ASCII text written by the caller encodes to more than one byte per character, so
		// a length counted in characters would differ from the bytes sent.
		assertEquals(connection.getInputStream().readAllBytes().length, connection.getContentLengthLong());
	}

	@Test
	public void aBundleAndARenderedFileWithNonAsciiTextGiveTheirLengthInBytes() throws Exception {
		ThemePlugin.copy("demo", "testutf8");
		try {
			File icons = ThemePlugin.getIconsDirectory("testutf8");
			// café.png puts a non-ASCII name into the sprite rules, and the arrow goes into both
			// the theme CSS and the script.
			Files.copy(new File(icons, "page.png").toPath(), new File(icons, "caf\u00e9.png").toPath());
			File css = ThemePlugin.getThemeFile("testutf8", "css/demo.css");
			BravelixFile.write(BravelixFile.readFile(css) + ".note:before { content: \"\u2192\"; }\n", css);
			BravelixFile.write("var note = \"\u2192\";", ThemePlugin.getThemeFile("testutf8", "scripts/demo.js"));
			BravelixThemeSettings.setTheme("BRAND", "testutf8");
			assertLengthInBytes("/cssbundle/" + BravelixThemeSettings.cssBundle("all", "bravelix", null, "BRAND") + "/combined.css");
			assertLengthInBytes("/jsbundle/" + BravelixThemeSettings.javascriptBundle("bravelix", null, "BRAND") + "/combined.js?themejs=true");
			assertLengthInBytes("/css/bravelix.css?spaceKey=BRAND");
		}
		finally {
			BravelixThemeSettings.setTheme("BRAND", "demo");
			ThemePlugin.removePlugin("testutf8");
		}
	}

	@Test
	public void anIconThatNoImageReaderReadsIsLeftOutAndTheBrandsPagesAndOtherIconsStay() throws Exception {
		ThemePlugin.copy("demo", "testbadicon");
		try {
			// A text file named .png: the bundle leaves out a rule for it, while the page icon's
			// rule and the space page stay.
			BravelixFile.write("not an image", new File(ThemePlugin.getIconsDirectory("testbadicon"), "broken.png"));
			BravelixThemeSettings.setTheme("BRAND", "testbadicon");
			assertEquals("200", TestHost.get("/display/BRAND")[0]);
			String css = TestHost.get(SERVLET + "/cssbundle/" + BravelixThemeSettings.cssBundle("all", "bravelix", null, "BRAND") + "/combined.css")[1];
			assertTrue(css.contains(".bravelix-icon-page {") && !css.contains(".bravelix-icon-broken"));
		}
		finally {
			BravelixThemeSettings.setTheme("BRAND", "demo");
			ThemePlugin.removePlugin("testbadicon");
		}
	}

	@Test
	public void eventsEmptyTheCachesAndTheNextRequestFillsThem() throws Exception {
		// getSettings fills the BRAND entry, and updating the home page empties it.
		String settingsKey = BravelixThemeSettings.getSettingsCacheKey(Confluence.getSpace("BRAND"));
		BravelixThemeSettings.getSettings("BRAND");
		assertNotNull(ThemeSettingsCache.get(settingsKey));
		Confluence.updatePage(Confluence.getSpace("BRAND").getHomePage(), "<p>Changed.</p>", "", false);
		assertNull(ThemeSettingsCache.get(settingsKey));

		String key = BravelixThemeSettings.cssBundle("all", "bravelix", null, "BRAND");
		((EventManager) ContainerManager.getComponent("eventManager")).publishEvent(new PluginEnableEvent(this));
		assertNull(ThemeCssCache.get(key));
		String newKey = BravelixThemeSettings.cssBundle("all", "bravelix", null, "BRAND");
		assertFalse(newKey.equals(key));
		assertTrue(TestHost.get(SERVLET + "/cssbundle/" + newKey + "/combined.css")[1].contains("#1f5c99"));
	}

	@Test
	public void aPathWithADotDotSegmentIsRefused() throws Exception {
		// %5C is an encoded backslash. Each path is answered with the status shown instead of the
		// file it points at.
		assertEquals("404", TestHost.get(SERVLET + "/zenservlet/designs/themes/demo/..%5Ctemplate%5Ctheme.properties")[0]);
		assertEquals("500", TestHost.get(SERVLET + "/zenservlet/..%5Catlassian-plugin.xml")[0]);
		assertEquals("500", TestHost.get(SERVLET + "/zenservlet/designs/themes/..%5Cdemo/sprite/icons.png")[0]);
	}
}
