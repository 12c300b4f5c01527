/*
 * Holds one step of a lesson plan as LessonPlan builds it from language-pack text: the step name,
 * a selector, a title and body, a width, horizontal and vertical offsets, and an arrow offset.
 * Each value stays a string as read and may be null when its text is undefined.
 */
package com.bravelix.lesson.model;

public class Lesson
	{
	///CLOVER:OFF
	
	protected String lessonName;
	protected String selector;
	protected String title;
	protected String body;
	protected String width;
	protected String offsetX;
	protected String offsetY;
	protected String arrowOffsetX;
	
	/**
	 * All eight parameters are strings, so only their order tells them apart;
	 * LessonPlan.initLessons passes them in this same order.
	 */
	public Lesson(
		String lessonName, 
		String selector, 
		String title, 
		String body,
		String width,
		String offsetX,
		String offsetY,
		String arrowOffsetX)
		{
		this.lessonName = lessonName;
		this.selector = selector;
		this.title = title;
		this.body = body;
		this.width = width;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.arrowOffsetX = arrowOffsetX;
		}
	
	
	public String getArrowOffsetX()
		{
		return arrowOffsetX;
		}
	
	public String getBody()
		{
		return body;
		}
	
	public String getOffsetX()
		{
		return offsetX;
		}
	
	public String getOffsetY()
		{
		return offsetY;
		}
	
	public String getSelector()
		{
		return selector;
		}
	
	public String getLessonName()
		{
		return lessonName;
		}

	public String getTitle()
		{
		return title;
		}

	public String getWidth()
		{
		return width;
		}
	}
