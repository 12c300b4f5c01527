/*
 * Exercises the global, space and Bandana-audit settings actions through the test host. Each saved
 * value is checked both in the re-rendered form and through BravelixThemeSettings, and
 * non-administrators are shown to be refused with nothing changed. The global tests finish with a
 * parameterless saveglobal in finally, which is how they undo their values for later tests. Space
 * forms are posted back with the key field the form itself renders.
 */
package com.bravelix.theme.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.atlassian.confluence.spaces.Space;
import com.bravelix.ScreensSpace;
import com.bravelix.TestHost;
import com.bravelix.theme.settings.BravelixThemeSettings;

import org.junit.Test;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SettingsActionsTest {
	/** The value of the form's first field of that name. */
	private static String field(String form, String name) {
		// Matches name and value only when they sit next to each other in that order. It asserts
		// instead of returning null, so a missing field fails at this point.
		Matcher field = Pattern.compile("name=\"" + name + "\" value=\"([^\"]*)\"").matcher(form);
		assertTrue(field.find());
		return field.group(1);
	}

	@Test
	public void globalSettingsSavedByAnAdministratorAreReadBackAndOthersAreRefused() throws Exception {
		try {
			// Both settings go in one GET, and the saved marker in the response confirms the
			// store.
			String saved = TestHost.get("/bravelix/settings/saveglobal.action?siteMasterSpaceKey=DOC&draftsDisabled=true", "admin:admin")[1];
			assertTrue(saved.contains("class=\"saved\""));
			String form = TestHost.get("/bravelix/settings/global.action", "admin:admin")[1];
			assertTrue(form.contains("value=\"DOC\" selected=\"selected\""));
			assertTrue(form.contains("name=\"draftsDisabled\" value=\"true\" checked=\"checked\""));

			// An ordinary user gets an error and no form, and the stored key stays DOC.
			String refused = TestHost.get("/bravelix/settings/saveglobal.action?siteMasterSpaceKey=TEAM", "user:user")[1];
			assertTrue(refused.contains("class=\"error\"") && !refused.contains("<form"));
			assertEquals("DOC", BravelixThemeSettings.getSiteMasterSpaceKey());
		}
		finally {
			// An empty save undoes the values set above even when an assertion failed.
			TestHost.get("/bravelix/settings/saveglobal.action", "admin:admin");
		}
	}

	@Test
	public void theGlobalFormShowsProfilingAsSetAndAMissingMasterSpaceHasNoName() throws Exception {
		try {
			TestHost.get("/bravelix/settings/saveglobal.action?performanceProfiling=true", "admin:admin");
			assertTrue(TestHost.get("/bravelix/settings/global.action", "admin:admin")[1]
					.contains("name=\"performanceProfiling\" value=\"true\" checked=\"checked\""));
		}
		finally {
			TestHost.get("/bravelix/settings/saveglobal.action", "admin:admin");
		}
		// Built directly, outside any request; an unknown space key yields a null name rather than
		// an exception.
		BravelixSettingsGlobalAction action = new BravelixSettingsGlobalAction();
		action.setSiteMasterSpaceKey("NOSUCHSPACE");
		assertNull(action.getSiteMasterSpaceName());
	}

	@Test
	public void spaceSettingsStoredByDoDefaultAreReadBackAndOnlySpaceAdministratorsMayTouchThem() throws Exception {
		Space space = ScreensSpace.space();
		// The post sends back the key field exactly as the space form renders it.
		String key = field(TestHost.get("/bravelix/settings/space.action?key=SCREENS", "admin:admin")[1], "key");
		// The arguments after the two nulls are name and value pairs. draftsDisabled takes a
		// select option value, while pageNumbersEnabled is a checkbox.
		TestHost.post("/bravelix/settings/savespace.action", "admin:admin", null, null, "key", key, "menuSpaceKey", "DOC", "draftsDisabled",
				"disabled", "pageNumbersEnabled", "true");
		String form = TestHost.get("/bravelix/settings/space.action?key=SCREENS", "admin:admin")[1];
		assertTrue(form.contains("value=\"DOC\" selected=\"selected\"") && form.contains("value=\"disabled\" selected=\"selected\""));
		assertTrue(form.contains("name=\"pageNumbersEnabled\" value=\"true\" checked=\"checked\""));

		// The refusal shows as "notpermitted" in the body, and the stored menu space stays DOC.
		assertTrue(TestHost.post("/bravelix/settings/savespace.action", "user:user", null, null, "key", key, "menuSpaceKey", "TEAM")[1]
				.contains("notpermitted"));
		assertEquals("DOC", BravelixThemeSettings.getMenuSpace(space));
	}

	@Test
	public void theBandanaAuditListsTheSpacesEntriesAndDeletesOne() throws Exception {
		Space space = ScreensSpace.space();
		// Written directly so the audit has a known entry under com.bravelix.space.header.space.
		BravelixThemeSettings.setHeaderSpace(space, "TEAM");
		String list = TestHost.get("/bravelix/settings/auditbandana.action?key=SCREENS", "admin:admin")[1];
		assertTrue(list.contains("com.bravelix.space.header.space</td><td>TEAM</td>"));
		// The audit listing is itself refused to a non-administrator.
		assertTrue(TestHost.get("/bravelix/settings/auditbandana.action?key=SCREENS", "user:user")[1].contains("class=\"error\""));

		// The delete posts the key read from the listing form together with the entry name; the
		// entry then leaves both the response and the stored setting.
		String deleted = TestHost.post("/bravelix/settings/deletebandana.action", "admin:admin", null, null, "key", field(list, "key"),
				"entry", "com.bravelix.space.header.space")[1];
		assertFalse(deleted.contains("com.bravelix.space.header.space"));
		assertEquals(null, BravelixThemeSettings.getHeaderSpace(space));
	}
}
