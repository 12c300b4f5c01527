/*
 * Declares read-only accessors, each returning a String, for a section's name, titles, background,
 * layout, border and CSS class settings; implementers supply the values, and nothing here parses
 * or validates them.
 */
package com.bravelix.architect.model;

public interface SectionDesignSettings {
	
	public String getSectionName();
	
	public String getSectionTitle();
	
	public String getNoPageTitle();
	
	public String getBackgroundColor();
	
	public String getBackgroundImage();
	
	public String getBackgroundPosition();
	
	public String getBackgroundRepeat();
	
	public String getClasses();
	public String getClear();
	public String getFloat();
	public String getHeight();
	public String getMargin();
	public String getNoBackground();
	public String getNoBorder();
	
	public String getPadding();
	
	public String getWidth();
	
	public String getPosition();
	
}
