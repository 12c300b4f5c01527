/*
 * Tests the theme designer actions: loading the designer for a space, help popups, edits and their
 * undo and redo history, the client-side form wiring, who may edit a brand, and image upload and
 * removal. Edits to demo are reset with ThemePlugin.apply in finally, and other tests work on
 * copies they remove afterwards, because brands are shared by every test on the one host. Edits
 * are answered with a JSON object holding undo, reloadCSS and redo fields.
 */
package com.bravelix.theme.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.confluence.security.SpacePermission;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.spring.container.ContainerManager;
import com.bravelix.TestHost;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.theme.settings.BravelixThemeSettings;
import com.bravelix.theme.settings.ThemePlugin;

import org.junit.BeforeClass;
import org.junit.Test;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

public class DesignerActionsTest {
	private static final String ADMIN = "admin:admin";

	@BeforeClass
	public static void startHost() throws Exception {
		TestHost.host();
	}
	private static final String DESIGNER = "/bravelix/designer/";

	@Test
	public void theDesignerShowsTheSpaceBrandsSettingsWithTheirHelp() throws Exception {
		String designer = TestHost.get(DESIGNER + "loaddesigner.action?key=BRAND", ADMIN)[1];
		assertTrue(designer.contains("Theme designer: demo"));
		assertTrue(designer.contains("name=\"property\" value=\"primaryColor\""));
		String help = TestHost.get(DESIGNER + "popuphelp.action?key=primaryColor", ADMIN)[1];
		// The help popup shows the property's description together with an example value.
		assertTrue(help.contains("The brand's main colour") && help.contains("<p class=\"example\">#1f5c99</p>"));
	}

	@Test
	public void anEditShowsInTheDesignerAndInTheReloadedBundleAlsoAfterAPageView() throws Exception {
		// The bundle key for BRAND is taken before the edit so the combined stylesheet can be
		// fetched under the same key afterwards.
		String key = BravelixThemeSettings.cssBundle("all", "bravelix", null, "BRAND");
		try {
			TestHost.get(DESIGNER + "editdesign.action?themeName=demo&property=primaryColor&value=%23123456", ADMIN);
			// A page view comes between the edit and the checks, and must not hide the edit from
			// the designer or the reloaded bundle.
			TestHost.get("/display/BRAND");
			assertTrue(TestHost.get(DESIGNER + "loaddesigner.action?key=BRAND", ADMIN)[1].contains(">#123456</textarea>"));
			assertTrue(TestHost.get("/plugins/servlet/themepress/cssbundle/" + key + "/combined.css?reload=1&spaceKey=BRAND")[1]
					.contains(".bravelix-primary { color: #123456; }"));
		}
		finally {
			// #1f5c99 is demo's stock primary colour, as the help example and the undo test show.
			ThemePlugin.apply("demo", "primaryColor", "#1f5c99");
		}
	}

	@Test
	public void designChangesAreUndoneAndRedoneInOrderAndANewChangeDropsTheRedo() throws Exception {
		ThemePlugin.copy("demo", "testdesign", true);
		String edit = DESIGNER + "editdesign.action?themeName=testdesign&property=primaryColor&value=%23";
		try {
			// Edits to #111111 and then #222222. The answer to the second carries the earlier
			// value as undo, a JSON string nested inside the JSON, and redo false because nothing
			// has been undone yet.
			TestHost.get(edit + "111111", ADMIN);
			assertEquals("{\"undo\":\"{\\\"primaryColor\\\":\\\"#111111\\\"}\",\"reloadCSS\":true,\"redo\":false}",
					TestHost.get(edit + "222222", ADMIN)[1].trim());
			// Undo steps back one edit at a time: first to #111111, then to the stock #1f5c99.
			TestHost.get(DESIGNER + "undodesign.action?themeName=testdesign", ADMIN);
			assertEquals("#111111", ThemePlugin.getCurrentPropertyValue("testdesign", "primaryColor"));
			TestHost.get(DESIGNER + "undodesign.action?themeName=testdesign", ADMIN);
			assertEquals("#1f5c99", ThemePlugin.getCurrentPropertyValue("testdesign", "primaryColor"));
			// Redo reapplies #111111, and its answer names #222222 as the next redo.
			String redone = TestHost.get(DESIGNER + "redodesign.action?themeName=testdesign", ADMIN)[1];
			assertEquals("#111111", ThemePlugin.getCurrentPropertyValue("testdesign", "primaryColor"));
			assertTrue(redone.contains("\"redo\":\"{\\\"primaryColor\\\":\\\"#222222\\\"}\""));
			// A new edit after an undo drops the pending redo, so the status reports redo false.
			TestHost.get(edit + "333333", ADMIN);
			assertTrue(TestHost.get(DESIGNER + "designstatus.action?themeName=testdesign", ADMIN)[1].contains("\"redo\":false"));
		}
		finally {
			ThemePlugin.removePlugin("testdesign");
		}
	}

	@Test
	public void theDesignerSendsItsEditsFromThePageAndTouchesTheSpaceBundle() throws Exception {
		String designer = TestHost.get(DESIGNER + "loaddesigner.action?key=BRAND", ADMIN)[1];
		String bundle = "/plugins/servlet/themepress/cssbundle/" + BravelixThemeSettings.cssBundle("all", "bravelix", "", "BRAND")
				+ "/combined.css?reload=1&spaceKey=BRAND";
		// The page posts its form through sendDesign and fetches the space bundle, so the
		// stylesheet changes without reloading the page.
		assertTrue(designer.contains("<form method=\"post\" action=\"/confluence" + DESIGNER + "editdesign.action\">"));
		assertTrue(designer.contains("<a class=\"design-step\" href=\"/confluence" + DESIGNER + "undodesign.action?themeName=demo\">"));
		assertTrue(designer.contains("sendDesign(form.action, new FormData(form))") && designer.contains("fetch(\"/confluence" + bundle + "\")"));
		ThemePlugin.copy("demo", "testclient", true);
		try {
			// Posts the same fields the form sends, with null for the file name and bytes because
			// no file is uploaded.
			String answer = TestHost.post(DESIGNER + "editdesign.action", ADMIN, null, null,
					"themeName", "testclient", "property", "primaryColor", "value", "#333333")[1];
			assertTrue(answer.contains("\"reloadCSS\":true"));
			assertEquals("#333333", ThemePlugin.getCurrentPropertyValue("testclient", "primaryColor"));
			// The bundle must still be served after the edit.
			assertEquals("200", TestHost.get(bundle, ADMIN)[0]);
		}
		finally {
			ThemePlugin.removePlugin("testclient");
		}
	}

	@Test
	public void onlyASiteAdministratorOrAnAdministratorOfASpaceUsingTheBrandDesignsIt() throws Exception {
		SpaceManager spaceManager = (SpaceManager) ContainerManager.getComponent("spaceManager");
		Space space = spaceManager.getSpace("DESIGNERS");
		// The DESIGNERS space is created only if absent, with space admin rights for user, so
		// later runs reuse it.
		if (space == null) {
			space = spaceManager.createSpace("DESIGNERS", "Designers", null, Confluence.getUser("admin"));
			((SpacePermissionManager) ContainerManager.getComponent("spacePermissionManager"))
					.savePermission(SpacePermission.ADMINISTER_SPACE_PERMISSION, space, null, "user");
		}
		ThemePlugin.copy("demo", "testrights", true);
		String edit = DESIGNER + "editdesign.action?property=primaryColor&value=%23444444&themeName=";
		try {
			// user administers no space that uses testrights yet, so the edit is refused and the
			// colour stays at the stock value.
			assertFalse(TestHost.get(edit + "testrights", "user:user")[1].contains("reloadCSS"));
			assertEquals("#1f5c99", ThemePlugin.getCurrentPropertyValue("testrights", "primaryColor"));
			// Once DESIGNERS takes this plugin's theme with the testrights brand, its space admin
			// may edit testrights but still not demo.
			Confluence.getThemeManager().setSpaceTheme("DESIGNERS", "com.bravelix.theme:bravelix-theme");
			BravelixThemeSettings.setTheme("DESIGNERS", "testrights");
			assertTrue(TestHost.get(edit + "testrights", "user:user")[1].contains("\"reloadCSS\":true"));
			assertEquals("#444444", ThemePlugin.getCurrentPropertyValue("testrights", "primaryColor"));
			assertFalse(TestHost.get(edit + "demo", "user:user")[1].contains("reloadCSS"));
			assertEquals("#1f5c99", ThemePlugin.getCurrentPropertyValue("demo", "primaryColor"));
		}
		finally {
			// Clearing the space theme and resetting demo in finally keeps this rights setup from
			// reaching other tests.
			Confluence.getThemeManager().setSpaceTheme("DESIGNERS", null);
			ThemePlugin.removePlugin("testrights");
			ThemePlugin.apply("demo", "primaryColor", "#1f5c99");
		}
	}

	@Test
	public void anImageIsUploadedToTheSpaceBrandAndRemovedByItsPlainNameOnly() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A blank 2x2 PNG gives a valid image body for the upload.
		ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB), "png", png);
		try {
			String[] uploaded = TestHost.post(DESIGNER + "uploadimage.action", ADMIN, "testimage.png", png.toByteArray(), "key", "BRAND");
			assertTrue(uploaded[1].contains("alt=\"testimage.png\""));
			assertTrue(ThemePlugin.getImageLocation("demo", "testimage.png").isFile());
			// A GET with no file falls back to the input view.
			assertTrue(TestHost.get(DESIGNER + "uploadimage.action?key=BRAND", ADMIN)[1].contains("<title>input</title>"));
			// A name of .. is rejected with the error page; a plain name such as testimage.png is
			// removed.
			assertTrue(TestHost.get(DESIGNER + "removeimage.action?key=BRAND&imageName=..", ADMIN)[1].contains("<title>error</title>"));
			assertFalse(TestHost.get(DESIGNER + "removeimage.action?key=BRAND&imageName=testimage.png", ADMIN)[1].contains("testimage.png"));
			assertFalse(ThemePlugin.getImageLocation("demo", "testimage.png").exists());
		}
		finally {
			// Deleting the file in finally removes it even when the removal action failed.
			ThemePlugin.getImageLocation("demo", "testimage.png").delete();
		}
	}
}
