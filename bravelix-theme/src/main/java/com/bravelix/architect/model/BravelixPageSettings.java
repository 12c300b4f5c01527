/*
 * Holds per-page display settings as a map of string parameters, with typed getters and setters
 * that convert booleans and widths to and from strings. Getters read through get, which
 * substitutes a default for a missing key. Setters go through set, which removes the key when
 * given null, so a missing key and a null value mean the same thing. The constructors keep the
 * caller's map itself and then record the master-macro flag in it, so later setter changes are
 * visible through that map.
 */
package com.bravelix.architect.model;

import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.bravelix.core.util.BravelixBoolean;
import com.bravelix.core.util.BravelixString;

import java.util.HashMap;
import java.util.Map;

public class BravelixPageSettings {

	protected static final String MASTER_PAGE_TITLE_KEY = "master";
	protected static final String SHOW_BREADCRUMBS_KEY = "breadcrumbs";
	protected static final String SHOW_PAGE_TITLE_KEY = "title";
	protected static final String SHOW_METADATA_KEY = "metadata";
	protected static final String SHOW_LABELS_KEY = "labels";
	protected static final String SHOW_COMMENTS_KEY = "comments";
	protected static final String USE_OTHER_PAGE_AS_MASTER_KEY = "use-other-page-as-master";
	protected static final String OTHER_MASTER_PAGE_TITLE_KEY = "other-master-page-title";
	protected static final String HAS_ZEN_MASTER_MACRO = "has-zen-master-macro";

	// advanced
	protected static final String CANVAS_WIDTH_KEY = "canvas-width";
	protected static final String COLUMN_WIDTH_LEFT_KEY = "column-width-left";
	protected static final String COLUMN_WIDTH_RIGHT_KEY = "column-width-right";

	/**
	 * May be null until first use; getParameters lazily replaces null with an empty HashMap.
	 */
	protected Map<String, String> parameters;
	protected Map<String, Object> typedParameters;
	protected String storageVersion;

	public BravelixPageSettings(Map<String, String> parameters,
			boolean hasZenMasterMacro) {
		super();
		setParameters(parameters);
		// Runs after setParameters so the flag is written into the supplied map, or into a fresh
		// map if null was passed.
		setHasZenMasterMacro(hasZenMasterMacro);
	}

	public BravelixPageSettings(Map<String, String> parameters,
			Map<String, Object> typedParameters, String storageVersion,
			boolean hasZenMasterMacro) {
		super();
		setParameters(parameters);
		setTypedParameters(typedParameters);
		setStorageVersion(storageVersion);
		setHasZenMasterMacro(hasZenMasterMacro);
	}

	protected String get(String key) {
		return get(key, null);
	}

	protected String get(String key, String defaultValue) {
		String value;

		value = getParameters().get(key);
		return value == null ? defaultValue : value;
	}

	public String getCanvasWidth() {
		return get(CANVAS_WIDTH_KEY);
	}

	public String getColumnWidthLeft() {
		return get(COLUMN_WIDTH_LEFT_KEY);
	}

	public String getColumnWidthRight() {
		return get(COLUMN_WIDTH_RIGHT_KEY);
	}

	public boolean getHasZenMasterMacro() {
		return BravelixBoolean.booleanValue(get(HAS_ZEN_MASTER_MACRO), false);
	}

	@Deprecated
	public String getMasterPageTitle() {
		return get(MASTER_PAGE_TITLE_KEY);
	}

	public String getOtherMasterPageTitle() {
		return get(OTHER_MASTER_PAGE_TITLE_KEY);
	}

	protected Map<String, String> getParameters() {
		if (parameters == null)
			parameters = new HashMap<String, String>();
		return parameters;
	}

	/**
	 * The show-* getters default to true when their key is missing, while getHasZenMasterMacro
	 * defaults to false.
	 */
	public boolean getShowBreadcrumbs() {
		return BravelixBoolean.booleanValue(get(SHOW_BREADCRUMBS_KEY), true);
	}

	public boolean getShowComments() {
		return BravelixBoolean.booleanValue(get(SHOW_COMMENTS_KEY), true);
	}

	public boolean getShowLabels() {
		return BravelixBoolean.booleanValue(get(SHOW_LABELS_KEY), true);
	}

	public boolean getShowMetadata() {
		return BravelixBoolean.booleanValue(get(SHOW_METADATA_KEY), true);
	}

	public boolean getShowPageTitle() {
		return BravelixBoolean.booleanValue(get(SHOW_PAGE_TITLE_KEY), true);
	}

	public String getStorageVersion() {
		return storageVersion;
	}

	protected Map<String, Object> getTypedParameters() {
		if (typedParameters == null)
			typedParameters = new HashMap<String, Object>();
		return typedParameters;
	}

	public boolean hasParameter(String parameter) throws XhtmlException {
		return hasParameter(parameter, null);
	}

	public boolean hasParameter(String parameter, String value)
			throws XhtmlException {
		String foundValue;

		// An unset parameter name, as judged by BravelixString.isSet, counts as present. Otherwise
		// the key must exist and, if a value is given, match it ignoring case. For example, with
		// "title"="False" stored, hasParameter("title") and hasParameter("title","false") are
		// true, and hasParameter("title","no") is false.
		if (!BravelixString.isSet(parameter))
			return true;
		foundValue = get(parameter);
		if (foundValue == null)
			return false;
		return value == null || foundValue.equalsIgnoreCase(value);
	}

	public boolean isUsingOtherPageAsMaster() {
		// Uses the one-argument booleanValue, so a missing key gets whatever default that overload
		// applies.
		return BravelixBoolean.booleanValue(get(USE_OTHER_PAGE_AS_MASTER_KEY));
	}

	protected void set(String key, String value) {
		// A null key is ignored. A null value deletes the key so later get calls fall back to
		// their defaults.
		if (key == null)
			return;
		if (value == null)
			getParameters().remove(key);
		else
			getParameters().put(key, value);
	}

	/**
	 * Widths of zero or less clear the setting instead of being stored. For example, 0 removes
	 * canvas-width, while 960 stores "960".
	 */
	public void setCanvasWidth(int width) {
		set(CANVAS_WIDTH_KEY, width > 0 ? Integer.toString(width) : null);
	}

	/**
	 * Same rule as the canvas width, but formatted by Float.toString, so 25.5f stores "25.5" and
	 * 25f stores "25.0".
	 */
	public void setColumnWidthLeft(float width) {
		set(COLUMN_WIDTH_LEFT_KEY, width > 0 ? Float.toString(width) : null);
	}

	public void setColumnWidthRight(float width) {
		set(COLUMN_WIDTH_RIGHT_KEY, width > 0 ? Float.toString(width) : null);
	}

	public void setHasZenMasterMacro(boolean aBoolean) {
		set(HAS_ZEN_MASTER_MACRO, BravelixBoolean.valueFromBoolean(aBoolean));
	}

	public void setMasterPageTitle(String pageTitle) {
		set(MASTER_PAGE_TITLE_KEY, pageTitle);
	}

	public void setOtherMasterPageTitle(String pageTitle) {
		set(OTHER_MASTER_PAGE_TITLE_KEY, pageTitle);
	}

	/**
	 * Stores the reference itself. A null value is allowed and is replaced lazily by
	 * getParameters.
	 */
	protected void setParameters(Map<String, String> parameters) {
		this.parameters = parameters;
	}

	public void setShowBreadcrumbs(boolean aBoolean) {
		set(SHOW_BREADCRUMBS_KEY, BravelixBoolean.valueFromBoolean(aBoolean));
	}

	public void setShowComments(boolean aBoolean) {
		set(SHOW_COMMENTS_KEY, BravelixBoolean.valueFromBoolean(aBoolean));
	}

	public void setShowLabels(boolean aBoolean) {
		set(SHOW_LABELS_KEY, BravelixBoolean.valueFromBoolean(aBoolean));
	}

	public void setShowMetadata(boolean aBoolean) {
		set(SHOW_METADATA_KEY, BravelixBoolean.valueFromBoolean(aBoolean));
	}

	public void setShowPageTitle(boolean aBoolean) {
		set(SHOW_PAGE_TITLE_KEY, BravelixBoolean.valueFromBoolean(aBoolean));
	}

	/**
	 * Kept as a plain field outside the parameters map, so get and set never read or change it.
	 */
	public void setStorageVersion(String storageVersion) {
		this.storageVersion = storageVersion;
	}

	protected void setTypedParameters(Map<String, Object> typedParameters) {
		this.typedParameters = typedParameters;
	}

	public void setUsingOtherPageAsMaster(boolean aBoolean) {
		set(USE_OTHER_PAGE_AS_MASTER_KEY, BravelixBoolean.valueFromBoolean(aBoolean));
	}
}
