/*
 * Loads the external development mode form as an administrator and checks that it lists the theme
 * key. It then saves a location and the dev-environment flag through a multipart POST and reads
 * both back through ExternalDevelopmentModeSettings. The finally block clears both settings and
 * deletes the external directory.
 */
package com.bravelix.theme.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bravelix.TestHost;
import com.bravelix.core.develop.ExternalDevelopmentModeSettings;
import com.bravelix.core.theme.ThemeResourceServlet;
import com.bravelix.core.util.BravelixFile;

import org.junit.Test;

import java.io.File;

public class ConfigureExternalDevelopmentModeActionTest {
	@Test
	public void theFormListsTheThemeAndAMultipartPostSavesItsSettings() throws Exception {
		String[] form = TestHost.get("/admin/bravelix/configurethemedev.action", "admin:admin");
		assertEquals("200", form[0]);
		assertTrue(form[1].contains("value=\"" + ThemeResourceServlet.THEME_KEY + "\""));

		File external = new File("target/external-dev-action");
		// Writing css/velocity.css gives the location a file, and the saved page reports it as
		// valid-external-files.
		BravelixFile.write("/* external */", new File(external, "css/velocity.css"));
		try {
			// A null file name and content send a multipart post with no file part. The trailing
			// arguments are form field name and value pairs.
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
}
