/*
 * Holds two string keys, one for an SEO window title and one for a meta description.
 */
package com.bravelix.seo.model;

public class SEO
{
	public static final String SEO_WINDOW_TITLE = 
		"com.zenfoundation.seo.window.title";
	public static final String SEO_META_DESCRIPTION =
		"com.zenfoundation.seo.meta.description";
}
