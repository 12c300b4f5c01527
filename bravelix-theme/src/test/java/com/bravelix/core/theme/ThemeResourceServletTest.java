/*
 * Checks how ThemeResourceServlet resolves theme files: the embedded plugin path and URLs, text
 * read through the servlet compared with the same file served over HTTP, and the switch to an
 * external folder in developer mode. Both tests need the host started once in startHost. The
 * second test changes shared development-mode settings, so it resets the dev-env flag in a finally
 * block and checks the parse location only after that reset.
 */
package com.bravelix.core.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bravelix.TestHost;
import com.bravelix.core.develop.ExternalDevelopmentModeSettings;
import com.bravelix.core.util.BravelixFile;

import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;

public class ThemeResourceServletTest {
	/**
	 * Starts the test host once for the class, because every test calls into the running plugin
	 * and its HTTP routes.
	 */
	@BeforeClass
	public static void startHost() throws Exception {
		TestHost.host();
	}

	@Test
	public void findsTheEmbeddedThemeFilesOfTheLoadedPlugin() throws Exception {
		assertEquals("theme/css/velocity.css", ThemeResourceServlet.getPluginResource("css/velocity.css"));
		assertEquals("/confluence/download/resources/com.bravelix.theme:bravelix-theme/theme",
				ThemeResourceServlet.getEmbeddedDirectURL(ThemeResourceServlet.THEME_KEY));
		assertEquals("/confluence/plugins/servlet/themepress", ThemeResourceServlet.renderURL());
		String css = ThemeResourceServlet.themeResourceTextContents("css/velocity.css");
		assertTrue(css.contains("$!primaryColor"));
		// A missing resource yields an empty string, not an exception.
		assertEquals("", ThemeResourceServlet.themeResourceTextContents("css/missing.css"));

		// The same file fetched through the resource download URL must equal the text the servlet
		// read, with the status in element 0 and the body in element 1.
		String[] served = TestHost.get("/download/resources/com.bravelix.theme:bravelix-theme/css/velocity.css");
		assertEquals("200", served[0]);
		assertEquals(css, served[1]);
	}

	@Test
	public void developerModeReadsTheExternalFolderOnlyWhenItHoldsTheThemeFiles() throws Exception {
		File external = new File("target/external-theme");
		// Only velocity.css is written, and that is enough for the folder to count as holding the
		// theme files.
		BravelixFile.write("/* external */", new File(external, "css/velocity.css"));
		try {
			ExternalDevelopmentModeSettings.setExternalLocation(ThemeResourceServlet.THEME_KEY, external.getAbsolutePath());
			ExternalDevelopmentModeSettings.setUseThemeDevEnv(ThemeResourceServlet.THEME_KEY, "true");
			assertEquals("/* external */", ThemeResourceServlet.themeResourceTextContents("css/velocity.css"));
			// While the external folder is in use, the parse location reports bravelix-dev instead
			// of theme.
			assertEquals("bravelix-dev", ThemeResourceServlet.getParseFileLocation());

			// A folder without the theme files makes reads fall back to the embedded copy, which
			// still holds the $!primaryColor placeholder.
			ExternalDevelopmentModeSettings.setExternalLocation(ThemeResourceServlet.THEME_KEY, new File("target/no-theme").getAbsolutePath());
			assertTrue(ThemeResourceServlet.themeResourceTextContents("css/velocity.css").contains("$!primaryColor"));
		}
		finally {
			// Clearing the flag with null is enough to restore the embedded resources: the check
			// after the block sees theme again even though the external location stays set.
			ExternalDevelopmentModeSettings.setUseThemeDevEnv(ThemeResourceServlet.THEME_KEY, null);
			BravelixFile.removeFile(external);
		}
		assertEquals("theme", ThemeResourceServlet.getParseFileLocation());
	}
}
