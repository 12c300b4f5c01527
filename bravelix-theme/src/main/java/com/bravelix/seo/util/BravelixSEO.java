/*
 * Static lookups that find a page's BravelixPage, by numeric id or by id given as text, and return
 * the meta description or window title stored on it. A null BravelixPage gives a null result
 * instead of an exception.
 */
package com.bravelix.seo.util;

import com.bravelix.architect.model.BravelixPage;

@SuppressWarnings("deprecation")
public class BravelixSEO
{
	public static String getMetaDescription(long pageId)
	{
		BravelixPage bravelixPage = BravelixPage.get(pageId);
		return bravelixPage == null ? 
			null : bravelixPage.getMetaDescription();
	}
	
	/**
	 * Same lookup with the id as text; the parsing is done by BravelixPage.get.
	 */
	public static String getMetaDescription(String pageIdAsString)
	{
		BravelixPage bravelixPage = BravelixPage.get(pageIdAsString);
		return bravelixPage == null ? 
			null : bravelixPage.getMetaDescription();
	}
	
	public static String getWindowTitle(long pageId)
	{
		BravelixPage bravelixPage = BravelixPage.get(pageId);
		return bravelixPage == null ? 
			null : bravelixPage.getWindowTitle();
	}
	
	public static String getWindowTitle(String pageIdAsString)
	{
		BravelixPage bravelixPage = BravelixPage.get(pageIdAsString);
		return bravelixPage == null ? 
			null : bravelixPage.getWindowTitle();
	}
}
