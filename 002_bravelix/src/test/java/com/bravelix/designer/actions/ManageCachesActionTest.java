/*
 * Calls the disable and enable cache actions as admin, checking both the page's marker class and
 * the shared caches flag. The enable call sits in finally, so caches are back on for other tests
 * even if an assertion fails.
 */
package com.bravelix.designer.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bravelix.TestHost;
import com.bravelix.core.develop.ExternalDevelopmentModeSettings;

import org.junit.Test;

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
			String[] on = TestHost.get("/admin/bravelix/enablecaches.action", "admin:admin");
			assertTrue(on[1].contains("class=\"caches-enabled\""));
		}
		assertTrue(ExternalDevelopmentModeSettings.cachesEnabled());
	}
}
