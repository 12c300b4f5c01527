/*
 * Walks the designer lesson plan through the next action: an empty query starts at Layers, a
 * lesson moves on only when advance=true is passed, and advancing past blocks reports the plan
 * finished.
 */
package com.bravelix.lesson.actions;

import static org.junit.Assert.assertTrue;

import com.bravelix.TestHost;

import org.junit.Test;

public class LessonActionTest {
	private static String next(String query) throws Exception {
		return TestHost.get("/bravelix/lesson/next.action?key=designer" + query)[1];
	}

	@Test
	public void nextStartsThePlanAdvancesOnlyWhenAskedAndFinishesAfterTheLast() throws Exception {
		assertTrue(next("").contains("<h2>Layers</h2>"));
		assertTrue(next("&lessonName=layers&advance=true").contains("<h2>Columns</h2>"));
		// Without advance the named lesson is shown again instead of the next one.
		assertTrue(next("&lessonName=columns").contains("<h2>Columns</h2>"));
		assertTrue(next("&lessonName=blocks&advance=true").contains("class=\"finished\""));
	}
}
