package com.bravelix.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class CoreUtilRulesTest {
	/** The undo stack walks its changesets with these: a null current change stands before the first. */
	@Test
	public void listNeighboursAndTheItemsAfterOneDriveUndoAndRedo() {
		BravelixList changes = new BravelixList(Arrays.asList("a", "b", "c"));
		assertEquals("b", changes.after("a"));
		assertNull(changes.after("c"));
		assertEquals("a", changes.before("b"));
		assertNull(changes.before("a"));
		assertEquals(Arrays.asList("b", "c"), changes.objectsAfter("a"));
		assertEquals(Arrays.asList("a", "b", "c"), changes.objectsAfter(null));
		assertEquals(Arrays.asList("a"), changes.objectsBefore("b"));
		assertEquals(2, changes.position("b"));
		assertNull(new BravelixList().last());
	}

	/** The blog path converter finds the last post before the end of the day, or of the month without a day. */
	@Test
	public void aBlogPeriodEndsAtTheLastMomentOfItsDayOrMonth() {
		assertEquals(new GregorianCalendar(2012, Calendar.MAY, 8, 23, 59, 59).getTimeInMillis() + 999,
				BravelixDate.getPeriodEnd(2012, 5, 8).getTimeInMillis());
		assertEquals(new GregorianCalendar(2012, Calendar.FEBRUARY, 29, 23, 59, 59).getTimeInMillis() + 999,
				BravelixDate.getPeriodEnd(2012, 2, 0).getTimeInMillis());
		assertEquals(new GregorianCalendar(2011, Calendar.DECEMBER, 31, 23, 59, 59).getTimeInMillis() + 999,
				BravelixDate.getPeriodEnd(2011, 12, 0).getTimeInMillis());
	}

	/** Theme downloads zip a theme folder's contents, and uploads unpack them into a folder again. */
	@Test
	public void aZippedFolderUnpacksToTheSameFiles() throws Exception {
		File source = new File("target/zip-source");
		File zip = new File("target/zip-test.zip");
		File target = new File("target/zip-target");
		try {
			BravelixFile.write("a=1", new File(source, "theme.properties"));
			BravelixFile.write("png", new File(source, "images/logo.png"));
			BravelixZipFile.createZipFile(source, zip);
			new BravelixZipFile(zip, target).extractAll();
			assertEquals("a=1", BravelixFile.readFile(new File(target, "theme.properties")));
			assertEquals("png", BravelixFile.readFile(new File(target, "images/logo.png")));
		}
		finally {
			BravelixFile.removeFile(source);
			BravelixFile.removeFile(target);
			zip.delete();
		}
	}
}
