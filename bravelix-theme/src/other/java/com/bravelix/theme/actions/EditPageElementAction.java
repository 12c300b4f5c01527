/*
 * Sets one parameter on a content-<type> macro in the page's storage format, saves the page and
 * answers with JSON for the page designer. The macro is found by type and id, cloned, changed and
 * swapped into the page body, so the original definition stays usable as the match key. Column
 * width changes are range-checked and followed by a column rebalance. The response re-renders the
 * layer given by getLayerId.
 */
package com.bravelix.theme.actions;

import com.atlassian.confluence.json.parser.JSONObject;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.bravelix.core.util.BravelixNumber;
import com.bravelix.core.util.BravelixString;
import com.bravelix.theme.util.MacroParser;
import com.bravelix.theme.util.PageDesignerResponse;
import com.bravelix.theme.util.ThemePress;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EditPageElementAction extends AbstractPageDesignActionSupport {

	public String execute() throws Exception {

		// Find macro to be changed
		MacroDefinition originalMacro = getPageWrapper().contentMacro(
				"content-" + getElementType(), getElementId());
		if (originalMacro == null) {
			return setJSONError("Cannot find content-" + getElementType()
					+ " macro " + getElementId() + " on " + getPage());
		}

		// Prevent invalid column width values (negative and over 100).
		boolean columnWidthChange = "width".equals(getName())
				&& "column".equals(getElementType());
		// For example 120 or -5 are rejected, while 0 and 100 pass.
		if (columnWidthChange
				&& (BravelixNumber.parseFloat(getValue()) < 0 || BravelixNumber
						.parseFloat(getValue()) > 100)) {
			return setJSONError("Valid widths are from 0 to 100.");
		}

		// Copy macro to be changed
		MacroDefinition newMacro = MacroParser.clone(originalMacro);

		// Set parameter
		String parameterName = BravelixString.isSet(getContainer()) ? "container-"
				+ getName() : getName();
		MacroParser.setParameter(newMacro, parameterName, getValue(), getPage());

		// Modify page
		String newPageBody = ThemePress.getBodyAsString(getPage());
		// The original macro is passed as the one to find, which is why the clone was edited
		// instead.
		newPageBody = MacroParser.replaceMacroInStorageFormat(getPage(),
				newPageBody, originalMacro, newMacro);
		if (columnWidthChange) {
			newPageBody = getPageWrapper()
					.rebalanceColumnsFromStorageFormat(newPageBody,
							Arrays.asList(newMacro));
		}

		// Save
		ThemePress.save(getPage(), newPageBody, "change " + getElementType()
				+ " " + getName() + " to " + getValue(), false);

		// Return JSON
		List<MacroDefinition> macrosToReplace = new ArrayList<MacroDefinition>();
		macrosToReplace.add(getPageWrapper().layer(getLayerId()));
		JSONObject json = PageDesignerResponse.jsonResponse(getPage(), true,
				macrosToReplace, "change", isReload());
		json.put("elementType", getElementType());
		json.put("elementId", getElementId());
		json.put("container", getContainer());
		json.put("name", getName());
		json.put("value", getValue());
		setJSONResult(json);
		return "success";
	}

}
