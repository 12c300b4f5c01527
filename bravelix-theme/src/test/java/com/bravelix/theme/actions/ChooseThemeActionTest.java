/*
 * Tests choosing the brand of one space, falling back to the site brand, and setting the site
 * default, which a non-admin is refused. The finally block puts both the site default and BRAND
 * back to demo, because later tests rely on them.
 */
package com.bravelix.theme.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bravelix.TestHost;
import com.bravelix.architect.model.BravelixSpace;
import com.bravelix.theme.settings.BravelixThemeSettings;
import com.bravelix.theme.settings.ThemeProperties;

import org.junit.Test;

public class ChooseThemeActionTest {
	private static final String ADMIN = "admin:admin";

	@Test
	public void anAdminChoosesTheBrandOfASpaceAndOfTheSite() throws Exception {
		try {
			assertTrue(TestHost.get("/bravelix/brand/choosetheme.action?spaceKey=BRAND", ADMIN)[1].contains("value=\"BRAND\""));
			assertEquals("200", TestHost.get("/bravelix/brand/settheme.action?spaceKey=BRAND&themeName=template", ADMIN)[0]);
			assertEquals("template", BravelixSpace.get("BRAND").getThemeName());
			// useSiteTheme=true clears the space's own setting to null, after which getThemeName
			// follows the site default, as the lines below show.
			TestHost.get("/bravelix/brand/usesitetheme.action?spaceKey=BRAND&useSiteTheme=true", ADMIN);
			assertNull(BravelixSpace.get("BRAND").getThemeNameSetting());
			// Without a spaceKey, settheme changes the site default.
			TestHost.get("/bravelix/brand/settheme.action?themeName=template", ADMIN);
			assertEquals("template", ThemeProperties.getDefaultThemeName());
			assertEquals("template", BravelixSpace.get("BRAND").getThemeName());
			// The refused call must leave the default at template.
			assertTrue(TestHost.get("/bravelix/brand/settheme.action?themeName=demo", "user:user")[1]
					.contains("You do not have sufficient permissions to do this."));
			assertEquals("template", ThemeProperties.getDefaultThemeName());
		}
		finally {
			BravelixThemeSettings.setTheme(null, "demo");
			BravelixThemeSettings.setTheme("BRAND", "demo");
		}
	}
}
