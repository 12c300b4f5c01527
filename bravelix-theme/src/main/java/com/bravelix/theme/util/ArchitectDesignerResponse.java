/*
 * Builds a JSON reply holding a success flag and a page's URL through one static helper that keeps
 * no shared state.
 */
package com.bravelix.theme.util;

import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.json.parser.JSONException;
import com.atlassian.confluence.json.parser.JSONObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.bravelix.core.confluence.Confluence;

public class ArchitectDesignerResponse
	{
	public static final String SUCCESS_KEY = "success";
	public static final String PAGE_URL_KEY = "url";

	/**
	 * Both keys are always set, and the URL is taken from the page even when isSuccess is false.
	 */
	public static JSONObject jsonResponse( AbstractPage page, boolean isSuccess )
		throws XhtmlException, JSONException
		{
		JSONObject jsonResponse = new JSONObject();
		jsonResponse.put( SUCCESS_KEY, isSuccess );
		jsonResponse.put( PAGE_URL_KEY, Confluence.getPageURL( page ) );
		return jsonResponse;
		}
	}
