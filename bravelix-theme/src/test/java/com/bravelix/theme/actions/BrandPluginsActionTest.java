/*
 * Tests the brand administration actions: copying, removing, uploading, setting the default,
 * downloading, upgrading and reinstalling brands, the single-theme variants, and the menu links.
 * Tests that create a brand remove it in finally, because installed brands and the default brand
 * are shared state of the one host started in startHost. Admin calls pass ADMIN, while some calls
 * use user:user to check that a non-admin is refused.
 */
package com.bravelix.theme.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bravelix.TestHost;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixFile;
import com.bravelix.theme.settings.ThemePlugin;
import com.bravelix.theme.settings.ThemeProperties;

import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

public class BrandPluginsActionTest {
	private static final String ADMIN = "admin:admin";

	@BeforeClass
	public static void startHost() throws Exception {
		TestHost.host();
	}
	private static final String BRAND = "/bravelix/brand/";

	@Test
	public void anAdminCopiesABrandOntoAnExistingNameOnlyWithForce() throws Exception {
		try {
			// Copying demo to a new name must list the new brand and write the new name as
			// bravelixThemeName in its theme.properties.
			String[] copied = TestHost.get(BRAND + "copybrand.action?brandName=demo&newBrandName=testcopy", ADMIN);
			assertEquals("200", copied[0]);
			assertTrue(copied[1].contains("<td>testcopy"));
			assertTrue(BravelixFile.readFile(new File(ThemePlugin.getThemeDirectory("testcopy"), "theme.properties"))
					.contains("bravelixThemeName=testcopy"));
			// A second copy onto the same name is refused with a message, and succeeds with status
			// 200 only when force=true is added.
			assertTrue(TestHost.get(BRAND + "copybrand.action?brandName=template&newBrandName=testcopy", ADMIN)[1]
					.contains("testcopy already exists"));
			assertEquals("200", TestHost.get(BRAND + "copybrand.action?brandName=template&newBrandName=testcopy&force=true", ADMIN)[0]);
			// A user without admin rights gets the permission message and no brand is created.
			assertTrue(TestHost.get(BRAND + "copybrand.action?brandName=demo&newBrandName=testother", "user:user")[1]
					.contains("You do not have sufficient permissions to do this."));
			assertFalse(ThemeProperties.isInstalled("testother"));
		}
		finally {
			ThemePlugin.removePlugin("testcopy");
		}
	}

	@Test
	public void aBrandThatASpaceUsesIsNotRemovedButAnUnusedOneIs() throws Exception {
		// The BRAND space uses demo, so its removal is refused and demo stays installed.
		assertTrue(TestHost.get(BRAND + "removebrand.action?brandName=demo", ADMIN)[1]
				.contains("demo can't be deleted because one or more spaces are using it."));
		assertTrue(ThemeProperties.isInstalled("demo"));
		// A fresh copy that no space uses is removed completely, theme directory included.
		ThemePlugin.copy("demo", "testremove", true);
		assertEquals("200", TestHost.get(BRAND + "removebrand.action?brandName=testremove", ADMIN)[0]);
		assertFalse(ThemeProperties.isInstalled("testremove"));
		assertFalse(ThemePlugin.getThemeDirectory("testremove").exists());
	}

	@Test
	public void anUploadedZipIsInstalledUnderItsNameAndAnyOtherFileIsRefused() throws Exception {
		// The demo brand zipped provides a valid upload body.
		byte[] zip = Files.readAllBytes(ThemePlugin.zipThemeContents("demo").toPath());
		try {
			// The brand is installed under the upload's file name minus .zip: testupload.zip
			// becomes testupload.
			assertEquals("200", TestHost.post(BRAND + "uploadbrand.action", ADMIN, "testupload.zip", zip)[0]);
			assertTrue(ThemeProperties.isInstalled("testupload"));
			// A non-zip file gets the error page, and nothing is installed under its base name.
			String[] refused = TestHost.post(BRAND + "uploadbrand.action", ADMIN, "testrefused.txt", "not a brand".getBytes());
			assertTrue(refused[1].contains("<title>error</title>") && refused[1].contains("Brand plug-ins must be .zip files."));
			assertFalse(ThemeProperties.isInstalled("testrefused"));
		}
		finally {
			ThemePlugin.removePlugin("testupload");
			// testrefused is removed as well, so an unwanted install cannot reach other tests.
			ThemePlugin.removePlugin("testrefused");
		}
	}

	@Test
	public void anUploadedZipWithDotsInItsNameIsInstalledUnderItsWholeName() throws Exception {
		assertTrue(ThemeProperties.isInstalled("demo"));
		byte[] zip = Files.readAllBytes(ThemePlugin.zipThemeContents("demo").toPath());
		// A temporary file named test.single.zip lets the direct uploadThemePlugin call be checked
		// against the same naming rule as the action.
		File single = new File(Files.createTempDirectory("upload").toFile(), "test.single.zip");
		Files.write(single.toPath(), zip);
		try {
			// Only the final .zip is stripped: test.dotted.zip installs as test.dotted, not as
			// test.
			assertEquals("200", TestHost.post(BRAND + "uploadbrand.action", ADMIN, "test.dotted.zip", zip)[0]);
			assertTrue(ThemeProperties.isInstalled("test.dotted"));
			ThemePlugin.uploadThemePlugin(single);
			assertTrue(ThemeProperties.isInstalled("test.single"));
		}
		finally {
			ThemePlugin.removePlugin("test.dotted");
			ThemePlugin.removePlugin("test.single");
		}
	}

	@Test
	public void theListSetsTheDefaultDownloadsUpgradesAndReinstallsTheBuiltInBrands() throws Exception {
		try {
			assertEquals("200", TestHost.get(BRAND + "setdefaultbrand.action?brandName=template", ADMIN)[0]);
			assertTrue(ThemeProperties.isConfiguredDefaultTheme("template"));
		}
		finally {
			// Restores demo as the default in finally so later tests see the usual default brand.
			TestHost.get(BRAND + "setdefaultbrand.action?brandName=demo", ADMIN);
		}
		// The regex keeps the href path after /confluence on the download page, which is the link
		// to the zip.
		String link = TestHost.get(BRAND + "downloadbrand.action?brandName=demo", ADMIN)[1].replaceAll("(?s).*href=\"/confluence([^\"]*)\".*", "$1");
		String[] zip = TestHost.get(link, ADMIN);
		assertEquals("200", zip[0]);
		// A zip archive starts with the bytes PK.
		assertTrue(zip[1].startsWith("PK"));

		ThemePlugin.copy("demo", "testupgrade", true);
		try {
			// Places images where the upgrade looks for them: gear.gif in the images folder plus
			// draft.gif and historical.png. The upgrade must move gear.gif into the icons
			// directory and put both watermarks, with draft renamed from .gif to .png, into the
			// watermark directory with their contents kept.
			BravelixFile.write("gif", ThemePlugin.getImageLocation("testupgrade", "gear.gif"));
			BravelixFile.write("draft", ThemePlugin.getImageLocation("testupgrade", "draft.gif"));
			BravelixFile.write("historical", ThemePlugin.getImageLocation("testupgrade", "historical.png"));
			assertEquals("200", TestHost.get(BRAND + "upgradebrand.action?brandName=testupgrade", ADMIN)[0]);
			assertTrue(new File(ThemePlugin.getIconsDirectory("testupgrade"), "gear.gif").exists());
			File watermarks = ThemePlugin.getWatermarkDirectory("testupgrade");
			assertEquals("draft", BravelixFile.readFile(new File(watermarks, "draft.png")));
			assertEquals("historical", BravelixFile.readFile(new File(watermarks, "historical.png")));
		}
		finally {
			ThemePlugin.removePlugin("testupgrade");
		}

		// Removing the built-in template brand and then running installbuiltinbrands must bring it
		// back.
		ThemePlugin.removePlugin("template");
		assertFalse(ThemeProperties.isInstalled("template"));
		assertEquals("200", TestHost.get(BRAND + "installbuiltinbrands.action", ADMIN)[0]);
		assertTrue(ThemeProperties.isInstalled("template"));
	}

	@Test
	public void theOneThemeActionsCopyUploadDownloadAndRemoveATheme() throws Exception {
		try {
			// The single-theme actions report the resulting theme name in a result paragraph.
			assertTrue(TestHost.get(BRAND + "copytheme.action?themeName=demo&newThemeName=testsingle", ADMIN)[1]
					.contains("<p class=\"result\">testsingle</p>"));
			String link = TestHost.get(BRAND + "downloadtheme.action?themeName=testsingle", ADMIN)[1]
					.replaceAll("(?s).*href=\"/confluence([^\"]*)\".*", "$1");
			assertTrue(TestHost.get(link, ADMIN)[1].startsWith("PK"));
			byte[] zip = Files.readAllBytes(ThemePlugin.zipThemeContents("testsingle").toPath());
			// The uploaded theme is installed under the file name minus .zip, here testsingleup.
			assertTrue(TestHost.post(BRAND + "uploadtheme.action", ADMIN, "testsingleup.zip", zip)[1]
					.contains("<p class=\"result\">testsingleup</p>"));
			assertTrue(ThemeProperties.isInstalled("testsingleup"));
			assertEquals("200", TestHost.get(BRAND + "removetheme.action?themeName=testsingle", ADMIN)[0]);
			assertFalse(ThemeProperties.isInstalled("testsingle"));
		}
		finally {
			ThemePlugin.removePlugin("testsingle");
			ThemePlugin.removePlugin("testsingleup");
		}
		// The marketplace page is fetched without credentials.
		assertTrue(TestHost.get(BRAND + "marketplace.action")[1].contains("class=\"marketplace\""));
	}

	@Test
	public void theMenusShowTheBrandScreensWhereTheirConditionsAllow() throws Exception {
		// The BRAND home page seen by an admin must link to the choose-theme, designer and brands
		// screens, but not to the edit-brand or theme-dev configuration screens.
		String brand = TestHost.get("/?pageId=" + Confluence.getSpaceHomePage("BRAND").getId(), ADMIN)[1];
		assertTrue(brand.contains("/confluence/bravelix/brand/choosetheme.action?spaceKey=BRAND"));
		assertTrue(brand.contains("/confluence/bravelix/designer/loaddesigner.action?key=BRAND"));
		assertTrue(brand.contains("/confluence/bravelix/brand/brands.action"));
		assertFalse(brand.contains("editbrand.action") || brand.contains("configurethemedev.action"));
		// The DOC space's page shows no choose-theme link with a space key.
		assertFalse(TestHost.get("/?spaceKey=DOC", ADMIN)[1].contains("choosetheme.action?spaceKey"));
	}
}
