package com.bravelix.lesson.model;

import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixBoolean;
import com.bravelix.core.util.BravelixString;

import java.util.List;

/**
 * Reads lesson plan text from the language pack. The plan key holds a comma separated list of
 * lesson names, and each lesson has its own keys below the plan key.
 */
public class LessonProperties
	{
	public static final String KEY_ROOT = "com.bravelix.lesson.";
	public static final String SELECTOR_SUFFIX = ".selector";
	public static final String TITLE_SUFFIX = ".title";
	public static final String BODY_SUFFIX = ".body";
	public static final String WIDTH_SUFFIX = ".width";
	public static final String OFFSET_X_SUFFIX = ".offsetX";
	public static final String OFFSET_Y_SUFFIX = ".offsetY";
	public static final String ARROW_OFFSET_X_SUFFIX = ".arrowOffsetX";
	
	protected String lessonPlanName; 

	public LessonProperties(String lessonPlanName)
		{
		setLessonPlanName(lessonPlanName);
		}

	public String getArrowOffsetX(String lessonName)
		{
		return getValueIfSpecified(getKeyAndStepWithRoot(lessonName) + ARROW_OFFSET_X_SUFFIX);
		}

	public String getBody(String lessonName)
		{
		return getValueIfSpecified(getKeyAndStepWithRoot(lessonName) + BODY_SUFFIX);
		}
	
	public boolean getBooleanValue(String key)
		{
		return BravelixBoolean.booleanValue(getValueIfSpecified(key));
		}
	
	public String getKeyAndStepWithRoot(String lessonName)
		{
		// Plan "tour" and lesson "intro" give "com.bravelix.lesson.tour.intro"; a suffix such as
		// ".title" is then appended.
		return KEY_ROOT + getLessonPlanName() + "." + lessonName;
		}

	public String getKeyWithRoot()
		{
		return KEY_ROOT + getLessonPlanName();
		}

	public List<String> getLessonNames()
		{
		// The order of names in the plan value sets the order of the lessons.
		return BravelixString.splitCommaSeparated(getStepsListValue());
		}

	public String getLessonPlanName()
		{
		return lessonPlanName;
		}
	
	public String getOffsetX(String lessonName)
		{
		return getValueIfSpecified(getKeyAndStepWithRoot(lessonName) + OFFSET_X_SUFFIX);
		}
	
	public String getOffsetY(String lessonName)
		{
		return getValueIfSpecified(getKeyAndStepWithRoot(lessonName) + OFFSET_Y_SUFFIX);
		}

	public String getSelector(String lessonName)
		{
		return getValueIfSpecified(getKeyAndStepWithRoot(lessonName) + SELECTOR_SUFFIX);
		}

	protected String getStepsListValue()
		{
		return getValueIfSpecified(getKeyWithRoot());
		}
	
	public String getTitle(String lessonName)
		{
		return getValueIfSpecified(getKeyAndStepWithRoot(lessonName) + TITLE_SUFFIX);
		}
	
	public String getValueIfSpecified(String key)
		{
		// Lesson values are looked up with no arguments.
		return getValueIfSpecified(key, null);
		}
	
	/**
	 *
	 * Get a text value from the language pack.
	 *
	 * @param key The key for the value to retrieve.
	 * @param args If the value is parameterized, these are the arguments.
	 * @return a string containing the language pack text, or null if no action needed.
	 */
	public String getValueIfSpecified(String key, List args)
		{
		if (!BravelixString.isSet(key)) return null;
		String value = Confluence.getText(key);
		if (!BravelixString.isSet(value)) return null; // no key defined
		// A value equal to its own key is taken to mean the key is not defined.
		if (key.equals(value)) return null; // no key defined
		// The first lookup only tests whether the key is defined; this one applies the args.
		return Confluence.getText(key, args);
		}
	
	public String getWidth(String lessonName)
		{
		return getValueIfSpecified(getKeyAndStepWithRoot(lessonName) + WIDTH_SUFFIX);
		}
	
	protected void setLessonPlanName(String lessonPlanName)
		{
		this.lessonPlanName = lessonPlanName;
		}
	}
