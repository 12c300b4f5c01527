package com.bravelix.lesson.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.bravelix.core.util.BravelixString;
import com.bravelix.lesson.model.LessonPlan;

/**
 * The key names the lesson plan, lessonName picks the lesson to start on, and advance asks next to
 * move forward.
 */
public class LessonAction extends ConfluenceActionSupport
	{
	protected String key; // name of the lesson plan
	protected String lessonName;
	protected LessonPlan lessonPlan;
	protected boolean advance;
	
	public String getKey()
		{
		return key;
		}
	
	
	public String getLessonName()
		{
		return lessonName;
		}
	
	
	/**
	 * Built once per action; a lessonName that matches no lesson leaves no current lesson, so next
	 * starts at the first.
	 */
	public LessonPlan getLessonPlan()
		{
		if (lessonPlan == null)
			{
			lessonPlan = new LessonPlan(getKey());
			if (BravelixString.isSet(getLessonName())) lessonPlan.setCurrentLesson(getLessonName());
			}
		return lessonPlan;
		}
	
	
	public boolean isAdvance()
		{
		return advance;
		}
	
	/**
	 * Advance to the next lesson when asked to, or when no lesson is current yet.
	 */
	public String next()
		{
		// next now could also mean show the current lesson
		if (isAdvance() || getLessonPlan().getCurrentLesson() == null) getLessonPlan().advance();
		return SUCCESS;
		}
	
	
	public void setAdvance(boolean advance)
		{
		this.advance = advance;
		}
	
	
	public void setKey(String key)
		{
		this.key = key;
		}
	
	
	public void setLessonName(String lessonName)
		{
		this.lessonName = lessonName;
		}
	}
