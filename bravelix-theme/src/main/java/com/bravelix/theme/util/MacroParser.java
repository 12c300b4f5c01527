/*
 * Static helpers that read and rewrite Confluence macros held in a page's storage-format XHTML.
 * The query methods (extractMacros, firstMacro, lastMacro, hasMacro, containsMacro) pass through
 * chains of overloads to one method, extractMacrosFromStorageFormat. That method visits the macros
 * with a replacer that collects the matches and writes every macro back out. The editing methods
 * load the body with ThemePress.getBodyAsString, rewrite each macro that MacroParser.equals finds
 * equal to a target, and store the result with ThemePress.save. Every overload that omits useDraft
 * passes true. The parameter helpers keep plain and typed parameters in step whenever
 * useTypedParameters holds.
 */
package com.bravelix.theme.util;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.content.render.xhtml.definition.MacroBody;
import com.atlassian.confluence.content.render.xhtml.definition.RichTextMacroBody;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.MacroDefinitionReplacer;
import com.atlassian.confluence.xhtml.api.MacroDefinitionUpdater;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.core.util.BravelixMap;
import com.bravelix.core.util.BravelixString;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MacroParser {

	/**
	 * These are the string forms of boolean macro parameters, written by parameterFromBoolean and
	 * read by booleanFromParameter.
	 */
	public static final String TRUE_PARAM_VALUE = "true";
	public static final String FALSE_PARAM_VALUE = "false";

	/**
	 * The match ignores case, so "TRUE" gives true, while null, "" and "yes" all give false.
	 */
	public static boolean booleanFromParameter(String aString) {
		return TRUE_PARAM_VALUE.equalsIgnoreCase(aString);
	}

	public static boolean containsMacro(AbstractPage abstractPage, String macroName) {
		return containsMacro(abstractPage, macroName, true);
	}

	/**
	 * Returns true when at least one macro matches. A null page gives an empty list and so false,
	 * and a parse failure is logged and also gives false.
	 */
	public static boolean containsMacro(
		AbstractPage abstractPage,
		String macroName,
		boolean useDraft) {
		try {
			return !extractMacros(abstractPage, macroName, useDraft).isEmpty();
		}
		catch (XhtmlException ex) {
			BravelixLog.logError("Unable to parse XHTML storage format for page: " + abstractPage, ex);
			return false;
		}
	}

	/**
	 * Builds a new definition and fills it through copy. The plain parameters go into a new
	 * HashMap, so a put or remove on the clone's map does not reach the source's map.
	 */
	public static MacroDefinition clone(MacroDefinition macro) {
		MacroDefinition clone = new MacroDefinition();
		copy(macro, clone);
		return clone;
	}

	/**
	 * Overwrites the target field by field. The body always becomes a RichTextMacroBody rebuilt
	 * from the source's body text. The storage version and typed parameters are copied only when
	 * useTypedParameters holds. replaceMacro relies on this to change a matched macro in place.
	 */
	public static void copy(MacroDefinition sourceMacro, MacroDefinition targetMacro) {
		targetMacro.setName(sourceMacro.getName());
		targetMacro.setBody(new RichTextMacroBody(sourceMacro.getBodyText()));
		targetMacro.setDefaultParameterValue(sourceMacro.getDefaultParameterValue());
		targetMacro.setParameters(new HashMap<String, String>(sourceMacro.getParameters()));
		if (useTypedParameters()) {
			targetMacro.setStorageVersion(sourceMacro.getStorageVersion());
			targetMacro.setTypedParameters(sourceMacro.getTypedParameters());
		}
	}

	/**
	 * Compares by content, not identity. Two null arguments pass the first check, and exactly one
	 * null gives false. The editing methods use this test to find their target, so every macro on
	 * the page with the same name, body, default value and parameters counts as a match. Typed
	 * parameters are compared only when useTypedParameters holds.
	 */
	public static boolean equals(MacroDefinition macro1, MacroDefinition macro2) {
		if (macro1 == macro2) return true;
		if (macro1 == null && macro2 != null) return false;
		if (macro1 != null && macro2 == null) return false;

		if (!macro1.getBodyText().equals(macro2.getBodyText())) return false;
		if (!BravelixString.equal(macro1.getDefaultParameterValue(), macro2.getDefaultParameterValue()))
			return false;
		if (!BravelixString.equal(macro1.getName(), macro2.getName())) return false;
		if (!BravelixMap.equal(macro1.getParameters(), macro2.getParameters())) return false;

		if (useTypedParameters()) {
			if (!BravelixMap.equal(macro1.getTypedParameters(), macro2.getTypedParameters()))
				return false;
		}

		return true;
	}

	/**
	 * This chain of overloads fills in a null name, parameter and value and useDraft true, ending
	 * at the five-argument form.
	 */
	public static List<MacroDefinition> extractMacros(AbstractPage abstractPage)
		throws XhtmlException {
		return extractMacros(abstractPage, true);
	}

	public static List<MacroDefinition> extractMacros(
		AbstractPage abstractPage,
		boolean useDraft) throws XhtmlException {
		return extractMacros(abstractPage, null, useDraft);
	}

	public static List<MacroDefinition> extractMacros(
		AbstractPage abstractPage,
		String macroName) throws XhtmlException {
		return extractMacros(abstractPage, macroName, true);
	}

	public static List<MacroDefinition> extractMacros(
		AbstractPage abstractPage,
		String macroName,
		boolean useDraft) throws XhtmlException {
		return extractMacros(abstractPage, macroName, null, useDraft);
	}

	public static List<MacroDefinition> extractMacros(
		AbstractPage abstractPage,
		String macroName,
		String parameter,
		boolean useDraft) throws XhtmlException {
		return extractMacros(abstractPage, macroName, parameter, null, useDraft);
	}

	public static List<MacroDefinition> extractMacros(
		AbstractPage abstractPage,
		String macroName,
		String parameter,
		String value) throws XhtmlException {
		return extractMacros(abstractPage, macroName, parameter, value, true);
	}

	/**
	 * A null page returns an empty list before any body is read. Otherwise the draft or saved
	 * body, chosen by useDraft, is parsed.
	 */
	public static List<MacroDefinition> extractMacros(
		AbstractPage abstractPage,
		String macroName,
		String parameter,
		String value,
		boolean useDraft) throws XhtmlException {

		List<MacroDefinition> macros = new ArrayList<MacroDefinition>();
		if (abstractPage == null) return macros;
		return extractMacrosFromStorageFormat(
			abstractPage,
			ThemePress.getBodyAsString(abstractPage, useDraft),
			macroName,
			parameter,
			value);
	}

	public static List<MacroDefinition> extractMacrosFromStorageFormat(
		final AbstractPage abstractPage,
		String storageFormat) throws XhtmlException {
		return extractMacrosFromStorageFormat(abstractPage, storageFormat, null);
	}

	public static List<MacroDefinition> extractMacrosFromStorageFormat(
		final AbstractPage abstractPage,
		String storageFormat,
		String macroName) throws XhtmlException {
		return extractMacrosFromStorageFormat(abstractPage, storageFormat, macroName, null);
	}

	public static List<MacroDefinition> extractMacrosFromStorageFormat(
		final AbstractPage abstractPage,
		String storageFormat,
		String macroName,
		String parameter) throws XhtmlException {
		return extractMacrosFromStorageFormat(abstractPage, storageFormat, macroName, parameter, null);
	}

	/**
	 * The filter that every query method ends in. The returned list keeps the order in which the
	 * replacer is called, and firstMacro and lastMacro take its two ends.
	 */
	public static List<MacroDefinition> extractMacrosFromStorageFormat(
		final AbstractPage contextPage,
		String storageFormat,
		final String macroName,
		final String parameter,
		final String value) throws XhtmlException {

		final List<MacroDefinition> macros = new ArrayList<MacroDefinition>();
		Calendar start = ThemePress.startTimestamp(
			"Extracting " + macroName + " macros from " + contextPage + " for " + parameter + " = " + value);

		// An unset storage string returns the empty list before any conversion context is built.
		if (!BravelixString.isSet(storageFormat)) return macros;
		final ConversionContext context = Confluence.getConversionContext(contextPage);
		// The rewritten string that this call returns is discarded. The replacer serves only to
		// visit each macro, and it writes each one back to storage so the call can finish.
		Confluence.getXhtmlContent().replaceMacroDefinitionsWithString(
			storageFormat,
			context,
			new MacroDefinitionReplacer() {

				public String replace(final MacroDefinition macro) throws XhtmlException {
					// An unset macroName matches every macro and ignores parameter and value.
					// Otherwise the name must match ignoring case and hasParameter must pass. For
					// example, "Panel" with parameter "title" and a null value collects every
					// macro named "panel" that has a title key.
					if (!BravelixString.isSet(macroName)
						|| (macro.getName().equalsIgnoreCase(macroName) && hasParameter(macro, parameter, value))) {

						macros.add(macro);
					}
					return Confluence.getXhtmlContent().convertMacroDefinitionToStorage(macro, context);
				}
			});

		ThemePress.stopTimestamp(
			"Extracting " + macroName + " macros from " + contextPage + " for " + parameter + " = " + value,
			start);
		return macros;
	}

	public static MacroDefinition firstMacro(AbstractPage abstractPage) throws XhtmlException {
		return firstMacro(abstractPage, true);
	}

	public static MacroDefinition firstMacro(
		AbstractPage abstractPage,
		boolean useDraft) throws XhtmlException {
		return firstMacro(abstractPage, null, useDraft);
	}

	public static MacroDefinition firstMacro(
		AbstractPage abstractPage,
		String macroName) throws XhtmlException {
		return firstMacro(abstractPage, macroName, true);
	}

	public static MacroDefinition firstMacro(
		AbstractPage abstractPage,
		String macroName,
		boolean useDraft) throws XhtmlException {
		return firstMacro(abstractPage, macroName, null, useDraft);
	}

	public static MacroDefinition firstMacro(
		AbstractPage abstractPage,
		String macroName,
		String parameter,
		boolean useDraft) throws XhtmlException {
		return firstMacro(abstractPage, macroName, parameter, null, useDraft);
	}

	public static MacroDefinition firstMacro(
		AbstractPage abstractPage,
		String macroName,
		String parameter,
		String value) throws XhtmlException {
		return firstMacro(abstractPage, macroName, parameter, value, true);
	}

	/**
	 * Returns null when nothing matches. Unlike lastMacro, it lets an XhtmlException reach the
	 * caller.
	 */
	public static MacroDefinition firstMacro(
		AbstractPage abstractPage,
		String macroName,
		String parameter,
		String value,
		boolean useDraft) throws XhtmlException {

		List<MacroDefinition> macros = extractMacros(abstractPage, macroName, parameter, value, useDraft);
		return macros.isEmpty() ? null : macros.get(0);
	}

	/**
	 * When useTypedParameters holds, a set plain value wins; otherwise the typed value is asked
	 * for as a String. Before that version it is a plain map lookup, which gives null for an
	 * absent key.
	 */
	public static String getStringParameter(MacroDefinition macro, String parameter) {
		if (useTypedParameters()) {
			return BravelixString.isSet(macro.getParameter(parameter))
				? macro.getParameter(parameter) : macro.getTypedParameter(parameter, String.class);
		}
		else {
			return macro.getParameters().get(parameter);
		}
	}

	public static boolean hasMacro(AbstractPage abstractPage) {
		return hasMacro(abstractPage, true);
	}

	public static boolean hasMacro(AbstractPage abstractPage, boolean useDraft) {
		return hasMacro(abstractPage, null, useDraft);
	}

	public static boolean hasMacro(AbstractPage abstractPage, String macroName) {
		return hasMacro(abstractPage, macroName, true);
	}

	public static boolean hasMacro(
		AbstractPage abstractPage,
		String macroName,
		boolean useDraft) {
		return hasMacro(abstractPage, macroName, null, useDraft);
	}

	public static boolean hasMacro(
		AbstractPage abstractPage,
		String macroName,
		String parameter,
		boolean useDraft) {
		return hasMacro(abstractPage, macroName, parameter, null, useDraft);
	}

	public static boolean hasMacro(
		AbstractPage abstractPage,
		String macroName,
		String parameter,
		String value) {
		return hasMacro(abstractPage, macroName, parameter, value, true);
	}

	/**
	 * Returns true when firstMacro finds a match. A null page gives false.
	 */
	public static boolean hasMacro(
		AbstractPage abstractPage,
		String macroName,
		String parameter,
		String value,
		boolean useDraft) {

		// As in containsMacro, a parse failure is logged and reported as no macro found.
		try {
			return (firstMacro(abstractPage, macroName, parameter, value, useDraft) != null);
		}
		catch (XhtmlException e) {
			BravelixLog.logError("Unable to parse XHTML storage format for page: " + abstractPage, e);
			return false;
		}
	}

	/**
	 * Checks only that the key is present, so a key with an empty value still counts. When
	 * useTypedParameters holds, the key may sit in either map.
	 */
	public static boolean hasParameter(MacroDefinition macro, String parameter) {
		if (useTypedParameters()) {
			return macro.getParameters().containsKey(parameter) || macro.getTypedParameters().containsKey(parameter);
		}
		else {
			return macro.getParameters().containsKey(parameter);
		}
	}

	/**
	 * A null parameter applies no filter and returns true. The key must exist before any value
	 * test, because a null value would otherwise pass on its own.
	 */
	public static boolean hasParameter(
		MacroDefinition macro,
		String parameter,
		String value) {
		if (parameter == null) return true;

		if (!hasParameter(macro, parameter)) {
			return false;
		}

		// A null value accepts any present key. Otherwise the value must equal the plain value
		// exactly, case included, or equal the typed value when useTypedParameters holds. For
		// example, value "true" against a plain "TRUE" fails unless the typed entry equals "true".
		return (value == null || value.equals(macro.getParameters().get(parameter)))
			|| (useTypedParameters() && value.equals(macro.getTypedParameters().get(parameter)));
	}

	public static void insertMacro(
		final AbstractPage abstractPage,
		MacroDefinition newMacro,
		final MacroDefinition oldMacro,
		boolean before) throws Exception {
		insertMacro(abstractPage, newMacro, oldMacro, before, true);
	}

	/**
	 * Each of the two macros is turned into storage once, before the walk. Every macro equal to
	 * oldMacro is then swapped for the pair, so the new macro appears at each such occurrence. If
	 * none match, the body is saved with no insertion. The save passes a null comment and does not
	 * notify watchers.
	 */
	public static void insertMacro(
		final AbstractPage abstractPage,
		MacroDefinition newMacro,
		final MacroDefinition oldMacro,
		boolean before,
		boolean useDraft) throws Exception {

		final ConversionContext context = Confluence.getConversionContext(abstractPage);
		final String newMacroAsString = Confluence.macroAsStorage(abstractPage, newMacro);
		final String oldMacroAsString = Confluence.macroAsStorage(abstractPage, oldMacro);

		// With before true the result is new followed by old. With before false it is old followed
		// by new.
		final String replacementString = before
			? newMacroAsString + oldMacroAsString
			: oldMacroAsString + newMacroAsString;

		String bodyAsString = Confluence.getXhtmlContent().replaceMacroDefinitionsWithString(
			ThemePress.getBodyAsString(abstractPage, useDraft),
			context,
			new MacroDefinitionReplacer() {

				public String replace(final MacroDefinition macro) throws XhtmlException {
					// Macros that do not match are written back through Confluence.macroAsStorage,
					// so they stay in the body.
					return MacroParser.equals(macro, oldMacro)
						? replacementString
						: Confluence.macroAsStorage(abstractPage, macro);
				}
			});

		ThemePress.save(abstractPage, bodyAsString, null, false, useDraft);
	}

	public static MacroDefinition lastMacro(AbstractPage abstractPage) {
		return lastMacro(abstractPage, true);
	}

	public static MacroDefinition lastMacro(AbstractPage abstractPage, boolean useDraft) {
		return lastMacro(abstractPage, null, useDraft);
	}

	public static MacroDefinition lastMacro(AbstractPage abstractPage, String macroName) {
		return lastMacro(abstractPage, macroName, true);
	}

	public static MacroDefinition lastMacro(
		AbstractPage abstractPage,
		String macroName,
		boolean useDraft) {
		return lastMacro(abstractPage, macroName, null, useDraft);
	}

	public static MacroDefinition lastMacro(
		AbstractPage abstractPage,
		String macroName,
		String parameter,
		boolean useDraft) {
		return lastMacro(abstractPage, macroName, parameter, null, useDraft);
	}

	public static MacroDefinition lastMacro(
		AbstractPage abstractPage,
		String macroName,
		String parameter,
		String value) {
		return lastMacro(abstractPage, macroName, parameter, value, true);
	}

	/**
	 * Unlike firstMacro, a parse failure here is logged and gives null instead of throwing.
	 */
	public static MacroDefinition lastMacro(
		AbstractPage abstractPage,
		String macroName,
		String parameter,
		String value,
		boolean useDraft) {
		{
			try {
				List<MacroDefinition> macros = extractMacros(abstractPage, macroName, parameter, value, useDraft);
				// The last entry is the final match in the order that
				// extractMacrosFromStorageFormat collected.
				return macros.isEmpty() ? null : macros.get(macros.size() - 1);
			}
			catch (XhtmlException ex) {
				BravelixLog.logError("Unable to parse XHTML storage format for page: " + abstractPage, ex);
				return null;
			}
		}
	}

	/**
	 * The plain value is compared case-sensitively with "true" or "false", unlike
	 * booleanFromParameter. So a stored "TRUE" does not match aBoolean true through the plain map.
	 */
	public static boolean hasBooleanParameter(
		MacroDefinition macro,
		String parameterName,
		boolean aBoolean) {
		return hasParameter(macro, parameterName, parameterFromBoolean(aBoolean));
	}

	public static String parameterFromBoolean(boolean aBoolean) {
		return aBoolean ? TRUE_PARAM_VALUE : FALSE_PARAM_VALUE;
	}

	/**
	 * For example, (true, any) gives "true", (false, true) gives null and (false, false) gives
	 * "false".
	 */
	public static String parameterFromBoolean(boolean aBoolean, boolean nullIfFalse) {
		if (aBoolean) return TRUE_PARAM_VALUE;
		return nullIfFalse ? null : FALSE_PARAM_VALUE;
	}

	public static void removeMacro(final AbstractPage abstractPage, final MacroDefinition removeMacro)
		throws Exception {
		removeMacro(abstractPage, removeMacro, true);
	}

	/**
	 * Every macro equal to removeMacro becomes an empty string, and every other macro is written
	 * back to storage. The save passes a null comment and does not notify watchers.
	 */
	public static void removeMacro(
		final AbstractPage abstractPage,
		final MacroDefinition removeMacro,
		boolean useDraft) throws Exception {

		final ConversionContext context = Confluence.getConversionContext(abstractPage);
		String bodyAsString = Confluence.getXhtmlContent().replaceMacroDefinitionsWithString(
			ThemePress.getBodyAsString(abstractPage, useDraft),
			context,
			new MacroDefinitionReplacer() {

				public String replace(final MacroDefinition macro) throws XhtmlException {
					return MacroParser.equals(macro, removeMacro)
						? ""
						: Confluence.getXhtmlContent().convertMacroDefinitionToStorage(macro, context);
				}
			});

		ThemePress.save(abstractPage, bodyAsString, null, false, useDraft);
	}

	/**
	 * Changes only the given definition; no page is saved here.
	 */
	public static void removeParameter(MacroDefinition macro, String key) {
		macro.getParameters().remove(key);
		if (useTypedParameters()) {
			// The typed entry is removed too.
			macro.getTypedParameters().remove(key);
		}
	}

	public static void replaceMacro(
		AbstractPage abstractPage,
		final MacroDefinition oldMacro,
		final MacroDefinition newMacro,
		String versionComment,
		boolean notifyWatchers) throws Exception {
		replaceMacro(abstractPage, oldMacro, newMacro, versionComment, notifyWatchers, true);
	}

	/**
	 * Uses updateMacroDefinitions instead of a string replacer. Each matching macro has newMacro's
	 * content copied into it, and non-matching macros are returned unchanged. The save uses the
	 * given versionComment and notifyWatchers.
	 */
	public static void replaceMacro(
		AbstractPage abstractPage,
		final MacroDefinition oldMacro,
		final MacroDefinition newMacro,
		String versionComment,
		boolean notifyWatchers,
		boolean useDraft) throws Exception {

		String bodyAsString = Confluence.getXhtmlContent().updateMacroDefinitions(
			ThemePress.getBodyAsString(abstractPage, useDraft),
			Confluence.getConversionContext(abstractPage),
			new MacroDefinitionUpdater() {

				public MacroDefinition update(MacroDefinition macro) {
					if (MacroParser.equals(macro, oldMacro)) {
						copy(newMacro, macro);
					}
					return macro;
				}
			});
		ThemePress.save(abstractPage, bodyAsString, versionComment, notifyWatchers, useDraft);
	}

	public static void replaceMacro(
		AbstractPage abstractPage,
		final MacroDefinition oldMacro,
		final String replacementString,
		String versionComment,
		boolean notifyWatchers) throws Exception {
		replaceMacro(abstractPage, oldMacro, replacementString, versionComment, notifyWatchers, true);
	}

	/**
	 * replacementString is placed into the body as it stands, so it must already be in storage
	 * format. An empty string removes each matching macro, as removeMacro does.
	 */
	public static void replaceMacro(
		final AbstractPage abstractPage,
		final MacroDefinition oldMacro,
		final String replacementString,
		String versionComment,
		boolean notifyWatchers,
		boolean useDraft) throws Exception {

		ConversionContext context = Confluence.getConversionContext(abstractPage);
		String bodyAsString = Confluence.getXhtmlContent().replaceMacroDefinitionsWithString(
			ThemePress.getBodyAsString(abstractPage, useDraft),
			context,
			new MacroDefinitionReplacer() {

				public String replace(final MacroDefinition macro) throws XhtmlException {
					return MacroParser.equals(macro, oldMacro)
						? replacementString
						: Confluence.macroAsStorage(abstractPage, macro);
				}
			});

		ThemePress.save(abstractPage, bodyAsString, versionComment, notifyWatchers, useDraft);
	}

	public static String replaceMacroBodyOnPage(
		final AbstractPage abstractPage,
		final MacroDefinition oldMacro,
		final String replacementString) throws Exception {
		return replaceMacroBodyOnPage(abstractPage, oldMacro, replacementString, true);
	}

	/**
	 * Works on a clone, so oldMacro itself is left unchanged. The new body is turned into storage
	 * once, before the walk. The rewritten body is returned without saving, so storing it is up to
	 * the caller.
	 */
	@SuppressWarnings("deprecation")
	public static String replaceMacroBodyOnPage(
		final AbstractPage abstractPage,
		final MacroDefinition oldMacro,
		final String replacementString,
		boolean useDraft) throws Exception {

		ConversionContext context = Confluence.getConversionContext(abstractPage);
		MacroDefinition newMacro = clone(oldMacro);
		MacroBody newBody = new RichTextMacroBody(replacementString);
		newMacro.setBody(newBody);
		final String replacementStorage = Confluence.macroAsStorage(abstractPage, newMacro);
		return Confluence.getXhtmlContent().replaceMacroDefinitionsWithString(
			ThemePress.getBodyAsString(abstractPage, useDraft),
			context,
			new MacroDefinitionReplacer() {

				public String replace(final MacroDefinition macro) throws XhtmlException {
					return MacroParser.equals(macro, oldMacro)
						? replacementStorage
						: Confluence.macroAsStorage(abstractPage, macro);
				}
			});
	}

	/**
	 * The plain value is always written. When useTypedParameters holds, the typed value is parsed
	 * for this macro name and key in the context of contextPage. An unset value skips parsing and
	 * stores a null typed entry, so "" gives plain "" and typed null.
	 */
	public static void setParameter(
		MacroDefinition macro,
		String key,
		String value,
		AbstractPage contextPage) {

		macro.getParameters().put(key, value);
		if (useTypedParameters()) {

			Object typed = !BravelixString.isSet(value)
				? null
				: Confluence.getMacroParameterTypeParser().parseMacroParameter(
					macro.getName(),
					key,
					value,
					Confluence.getConversionContext(contextPage));

			macro.setTypedParameter(key, typed);
		}
	}

	/**
	 * The given map becomes the plain parameters. When useTypedParameters holds, the whole map is
	 * parsed into a fresh typed map. contextPage is used only for that parsing.
	 */
	public static void setParameters(
		MacroDefinition macro,
		Map parameters,
		AbstractPage contextPage) {

		macro.setParameters(parameters);
		if (useTypedParameters()) {
			Map<String, Object> typed = Confluence.getMacroParameterTypeParser().parseMacroParameters(
				macro.getName(),
				parameters,
				Confluence.getConversionContext(contextPage));
			macro.setTypedParameters(typed);
		}
	}

	/**
	 * Checked on every call, not cached. Each typed-parameter branch in this class depends on a
	 * Confluence version of at least "5.3".
	 */
	public static boolean useTypedParameters() {
		return Confluence.isConfluenceVersionAtLeast("5.3");
	}
}
