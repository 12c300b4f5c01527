/*
 * Drives the admin actions that disable and enable caches, and checks that with caches off an edit
 * to a brand shows up when a page is reloaded. Both tests turn caches back on in finally, because
 * the cache flag is shared by every test on the host.
 */
package com.bravelix.designer.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bravelix.TestHost;
import com.bravelix.architect.model.BravelixSpace;
import com.bravelix.core.develop.ExternalDevelopmentModeSettings;
import com.bravelix.theme.settings.BravelixThemeSettings;
import com.bravelix.theme.settings.ThemePlugin;

import org.junit.Test;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ManageCachesActionTest {
	@Test
	public void theActionsTurnTheCachesOffAndOn() throws Exception {
		try {
			String[] off = TestHost.get("/admin/bravelix/disablecaches.action", "admin:admin");
			assertEquals("200", off[0]);
			assertTrue(off[1].contains("class=\"caches-disabled\""));
			assertFalse(ExternalDevelopmentModeSettings.cachesEnabled());
		}
		finally {
			// Re-enabling runs in finally so a failed assertion cannot leave caches off for later
			// tests.
			String[] on = TestHost.get("/admin/bravelix/enablecaches.action", "admin:admin");
			assertTrue(on[1].contains("class=\"caches-enabled\""));
		}
		assertTrue(ExternalDevelopmentModeSettings.cachesEnabled());
	}

	@Test
	public void withCachesOffABrowserReloadOfAPageShowsAnEditToItsBrand() throws Exception {
		try {
			TestHost.get("/admin/bravelix/disablecaches.action", "admin:admin");
			ThemePlugin.copy("demo", "testreload");
			// Points the BRAND space at a copy so the edit below leaves the shared demo brand
			// alone.
			BravelixSpace.get("BRAND").setThemeName("testreload");
			TestHost.get("/display/BRAND");
			TestHost.get("/bravelix/designer/editdesign.action?themeName=testreload&property=primaryColor&value=%23654321", "admin:admin");
			// The no-cache header stands in for a browser reload; the page's stylesheet link is
			// then pulled out so the bundle itself can be fetched.
			String page = TestHost.get("/display/BRAND", null, "Cache-Control", "no-cache")[1];
			// The group drops the /confluence prefix, since TestHost paths are given without it.
			Matcher css = Pattern.compile("/confluence(/plugins/servlet/themepress/cssbundle/[^\"]+)").matcher(page);
			assertTrue(css.find() && TestHost.get(css.group(1))[1].contains(".bravelix-primary { color: #654321; }"));
		}
		finally {
			TestHost.get("/admin/bravelix/enablecaches.action", "admin:admin");
			// Points BRAND back at demo before the copy it used is removed.
			BravelixThemeSettings.setTheme("BRAND", "demo");
			ThemePlugin.removePlugin("testreload");
		}
	}
}
