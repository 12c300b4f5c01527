/*
 * Covers the external development mode admin pages. The form lists the theme key, and a multipart
 * post stores the external folder and an on switch per theme. Once the switch is on, the CSS
 * bundle is built from that folder's files. Each test writes its folder under target, and its
 * finally block clears both settings and deletes the folder so other tests see the bundled theme
 * again.
 */
package com.bravelix.theme.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bravelix.TestHost;
import com.bravelix.core.develop.ExternalDevelopmentModeSettings;
import com.bravelix.core.theme.ThemeResourceServlet;
import com.bravelix.core.util.BravelixFile;
import com.bravelix.theme.settings.ThemePlugin;

import org.junit.Test;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConfigureExternalDevelopmentModeActionTest {
	@Test
	public void theFormListsTheThemeAndAMultipartPostSavesItsSettings() throws Exception {
		String[] form = TestHost.get("/admin/bravelix/configurethemedev.action", "admin:admin");
		assertEquals("200", form[0]);
		assertTrue(form[1].contains("value=\"" + ThemeResourceServlet.THEME_KEY + "\""));

		File external = new File("target/external-dev-action");
		// The saved page lists this file under valid-external-files.
		BravelixFile.write("/* external */", new File(external, "css/velocity.css"));
		try {
			String[] saved = TestHost.post("/admin/bravelix/savethemedev.action", "admin:admin", null, null, "themeKey", ThemeResourceServlet.THEME_KEY,
					"externalLocation", external.getAbsolutePath(), "shouldUseThemeDevEnv", "true");
			assertEquals("200", saved[0]);
			assertEquals(external.getAbsolutePath(), ExternalDevelopmentModeSettings.getExternalLocation(ThemeResourceServlet.THEME_KEY));
			// The flag is stored and read back as the string "true".
			assertEquals("true", ExternalDevelopmentModeSettings.shouldUseThemeDevEnv(ThemeResourceServlet.THEME_KEY));
			assertTrue(saved[1].contains("checked=\"checked\"") && saved[1].contains("valid-external-files"));
		}
		finally {
			ExternalDevelopmentModeSettings.setUseThemeDevEnv(ThemeResourceServlet.THEME_KEY, null);
			ExternalDevelopmentModeSettings.setExternalLocation(ThemeResourceServlet.THEME_KEY, null);
			BravelixFile.removeFile(external);
		}
	}

	@Test
	public void inDeveloperModeTheSpaceBrandComesFromTheExternalFolder() throws Exception {
		File external = new File("target/external-dev-brand");
		// $!primaryColor is a Velocity reference. The copied demo theme's primaryColor is set to
		// #abcdef, so the bundle must show the substituted colour.
		BravelixFile.write(".external { color: $!primaryColor; }", new File(external, "css/velocity.css"));
		BravelixFile.copy(new File("src/main/themes/demo"), new File(external, "themes/demo"));
		new ThemePlugin(new File(external, "themes/demo")).updateProperty("primaryColor", "#abcdef");
		try {
			TestHost.post("/admin/bravelix/savethemedev.action", "admin:admin", null, null, "themeKey", ThemeResourceServlet.THEME_KEY,
					"externalLocation", external.getAbsolutePath(), "shouldUseThemeDevEnv", "true");
			String[] page = TestHost.get("/display/BRAND");
			assertEquals("200", page[0]);
			// The bundle path is taken from the page without the /confluence context path, since
			// TestHost paths start below it.
			Matcher css = Pattern.compile("/confluence(/plugins/servlet/themepress/cssbundle/[^\"]+)").matcher(page[1]);
			assertTrue(css.find() && TestHost.get(css.group(1))[1].contains(".external { color: #abcdef; }"));
		}
		finally {
			ExternalDevelopmentModeSettings.setUseThemeDevEnv(ThemeResourceServlet.THEME_KEY, null);
			ExternalDevelopmentModeSettings.setExternalLocation(ThemeResourceServlet.THEME_KEY, null);
			BravelixFile.removeFile(external);
		}
	}
}
