/*
 * Tests editing a brand in developer mode: the edit screen is refused outside development mode and
 * for the built-in demo brand, and applying new properties rewrites theme.properties and redraws
 * images, which undo and redo then step through. The brand lives in an external folder under
 * target, made from a copy of demo plus the watermark sources. The finally block clears both
 * development settings and deletes the folder.
 */
package com.bravelix.theme.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bravelix.TestHost;
import com.bravelix.core.develop.ExternalDevelopmentModeSettings;
import com.bravelix.core.theme.ThemeResourceServlet;
import com.bravelix.core.util.BravelixFile;
import com.bravelix.theme.settings.ThemePlugin;
import com.bravelix.theme.settings.ThemeProperties;

import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class EditBrandActionTest {
	private static final String ADMIN = "admin:admin";

	@BeforeClass
	public static void startHost() throws Exception {
		TestHost.host();
	}

	@Test
	public void inDeveloperModeApplyRewritesTheBrandAndUndoAndRedoStepThroughIt() throws Exception {
		File external = new File("target/external-edit-brand");
		// Brands in the external folder sit under themes, so the test brand is themes/testedit.
		File brand = new File(external, "themes/testedit");
		// velocity.css makes the folder count as holding the theme files, as in
		// ThemeResourceServletTest.
		BravelixFile.write("/* external */", new File(external, "css/velocity.css"));
		BravelixFile.copy(new File("src/main/resources/theme/images/watermarks"), new File(external, "images/watermarks"));
		assertTrue(ThemeProperties.isInstalled("demo"));
		BravelixFile.copy(ThemePlugin.getThemeDirectory("demo"), brand);
		String edit = "/bravelix/brand/editbrand.action?brandName=testedit";
		try {
			// Before the development settings are turned on, the edit screen only tells the user
			// to enter development mode.
			assertTrue(TestHost.get(edit, ADMIN)[1].contains("You must be in development mode to edit the brand."));
			ExternalDevelopmentModeSettings.setExternalLocation(ThemeResourceServlet.THEME_KEY, external.getAbsolutePath());
			ExternalDevelopmentModeSettings.setUseThemeDevEnv(ThemeResourceServlet.THEME_KEY, "true");
			// Even in development mode the built-in demo brand can't be edited.
			assertTrue(TestHost.get("/bravelix/brand/editbrand.action?brandName=demo", ADMIN)[1]
					.contains("You can't modify the built-in themes."));
			assertTrue(TestHost.get(edit, ADMIN)[1].contains("name=\"brandPropertiesJSON\""));

			File properties = new File(brand, "theme.properties");
			File icon = new File(brand, "icons/page.png");
			File watermark = new File(brand, "images/watermarks/draft.png");
			// The bytes are kept so the test can tell that the icon and the watermark were
			// redrawn, not just the properties file.
			byte[] iconBefore = Files.readAllBytes(icon.toPath());
			byte[] watermarkBefore = Files.readAllBytes(watermark.toPath());
			// Both the new and the original properties are sent as URL-encoded JSON; here
			// iconGradientStart changes from $primaryColor to #ff0000.
			String applied = TestHost.get("/bravelix/brand/applybrand.action?brandName=testedit&brandPropertiesJSON="
					+ URLEncoder.encode("{\"iconGradientStart\":\"#ff0000\"}", StandardCharsets.UTF_8) + "&originalBrandPropertiesJSON="
					+ URLEncoder.encode("{\"iconGradientStart\":\"$primaryColor\"}", StandardCharsets.UTF_8), ADMIN)[0];
			assertEquals("200", applied);
			assertTrue(BravelixFile.readFile(properties).contains("iconGradientStart=#ff0000"));
			assertFalse(Arrays.equals(iconBefore, Files.readAllBytes(icon.toPath())));
			assertFalse(Arrays.equals(watermarkBefore, Files.readAllBytes(watermark.toPath())));
			// Applying also produces header.png under images/gradients.
			assertTrue(new File(brand, "images/gradients/header.png").isFile());

			// Undo restores the original value $primaryColor and redo brings #ff0000 back.
			TestHost.get("/bravelix/brand/undobrand.action?brandName=testedit", ADMIN);
			assertTrue(BravelixFile.readFile(properties).contains("iconGradientStart=$primaryColor"));
			TestHost.get("/bravelix/brand/redobrand.action?brandName=testedit", ADMIN);
			assertTrue(BravelixFile.readFile(properties).contains("iconGradientStart=#ff0000"));
		}
		finally {
			// Both development settings are cleared with null so later tests read the embedded
			// resources again.
			ExternalDevelopmentModeSettings.setUseThemeDevEnv(ThemeResourceServlet.THEME_KEY, null);
			ExternalDevelopmentModeSettings.setExternalLocation(ThemeResourceServlet.THEME_KEY, null);
			BravelixFile.removeFile(external);
		}
	}
}
