/*
 * Holds the ordered lessons of a named plan and a cursor over them. Setting the name reloads the
 * lessons from LessonProperties, so they are loaded during construction. advance moves the cursor
 * to the next lesson, or finishes the plan and clears the cursor when there is none.
 */
package com.bravelix.lesson.model;

import com.bravelix.core.util.BravelixList;

import java.util.ArrayList;
import java.util.List;

public class LessonPlan
	{
	protected String name;
	protected Lesson currentLesson;
	protected List<Lesson> lessons;
	protected boolean finished;

	public LessonPlan(String name)
		{
		setName(name);
		}

	public void advance()
		{
		if (hasNext()) setCurrentLesson(peekAhead());
		else finish(); 
		}
	
	public Lesson findLesson(String lessonName)
		{
		for (Lesson lesson : getLessons())
			{
			if (lesson.getLessonName().equals(lessonName)) return lesson;
			}
		return null;
		}
	
	public void finish()
		{
		setFinished(true);
		// The finished flag is what keeps hasNext false here, because a null cursor would
		// otherwise read as the start of the plan.
		setCurrentLesson((Lesson) null);
		}

	public Lesson getCurrentLesson()
		{
		return currentLesson;
		}

	public List<Lesson> getLessons()
		{
		return lessons;
		}

	public String getName()
		{
		return name;
		}
	
	public int getLength()
		{
		return getLessons().size();
		}
	
	public boolean hasLessons()
		{
		return !getLessons().isEmpty();
		}

	public boolean hasNext()
		{
		// With no current lesson, indexOf gives -1 and the next index is 0. On the last of three
		// lessons the next index is 3, and the length check fails.
		return !isFinished() && getLength() > indexOfNextStep() && !onLast();
		}
	
	/**
	 * Return the index (0-based) of the next step given the current step.
	 */
	public int indexOfNextStep()
		{
		return getLessons().indexOf(getCurrentLesson()) + 1;
		}

	public void initLessons()
		{
		lessons = new ArrayList<Lesson>();
		LessonProperties properties = new LessonProperties(getName());
		for (String lessonName : properties.getLessonNames())
			{
			Lesson lesson =
				new Lesson(
					lessonName,
					properties.getSelector(lessonName),
					properties.getTitle(lessonName),
					properties.getBody(lessonName),
					properties.getWidth(lessonName),
					properties.getOffsetX(lessonName),
					properties.getOffsetY(lessonName),
					properties.getArrowOffsetX(lessonName));
			lessons.add(lesson);
			}
		}

	public boolean isFinished()
		{
		return finished;
		}

	public boolean onLast()
		{
		return new BravelixList(getLessons()).isLast(getCurrentLesson());
		}

	public Lesson peekAhead()
		{
		// Past the end this index is out of range and List.get throws, so check hasNext first.
		return getLessons().get(indexOfNextStep());
		}
	
	public void setCurrentLesson(Lesson currentLesson)
		{
		this.currentLesson = currentLesson;
		}
	
	public void setCurrentLesson(String lessonName)
		{
		// An unknown name makes findLesson return null, which puts the plan back at its start.
		setCurrentLesson(findLesson(lessonName));
		}
	
	protected void setFinished(boolean finished)
		{
		this.finished = finished;
		}

	protected void setName(String name)
		{
		this.name = name;
		initLessons();
		}
	}
