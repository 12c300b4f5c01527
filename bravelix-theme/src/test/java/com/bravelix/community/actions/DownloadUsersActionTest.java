/*
 * An administrator's settings page links to users.csv, which holds a header row and a line for
 * each user; an ordinary user is shown an error instead.
 */
package com.bravelix.community.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bravelix.TestHost;

import org.junit.Test;

public class DownloadUsersActionTest {
	@Test
	public void anAdministratorDownloadsTheMembersAsCsvAndOthersAreRefused() throws Exception {
		String page = TestHost.get("/bravelix/settings/downloadusers.action", "admin:admin")[1];
		// The path is cut from the CSV link's href without /confluence, because TestHost.get adds
		// the context path itself.
		String path = page.substring(page.indexOf("href=\"/confluence") + "href=\"/confluence".length(), page.indexOf("\">users.csv"));
		String[] csv = TestHost.get(path, "admin:admin");
		assertEquals("200", csv[0]);
		assertTrue(csv[1].startsWith("\"Username\",\"First Name\",\"Last Name\",\"Email\""));
		assertTrue(csv[1].contains("\"user\",\"Ordinary\",\"User\",\"user@localhost\",\"Example Company\""));

		assertTrue(TestHost.get("/bravelix/settings/downloadusers.action", "user:user")[1].contains("class=\"error\""));
	}
}
