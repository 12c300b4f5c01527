/*
 * Moves a content macro to a new place in the page's storage format and saves the page. The
 * element is removed first; if that leaves its layer without blocks, the layer is removed too. It
 * is then inserted next to a target macro or, with no target, appended to a container's body, and
 * the columns are rebalanced. The JSON response re-renders the source layer and, when different,
 * the target layer.
 */
package com.bravelix.theme.actions;

import com.atlassian.confluence.content.render.xhtml.definition.RichTextMacroBody;
import com.atlassian.confluence.json.parser.JSONObject;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.bravelix.core.util.BravelixString;
import com.bravelix.theme.util.MacroParser;
import com.bravelix.theme.util.PageDesignerResponse;
import com.bravelix.theme.util.ThemePress;

import java.util.ArrayList;
import java.util.List;

public class MovePageElementAction extends AbstractPageDesignActionSupport {

	protected String after;

	protected String containerId;

	protected String containerType;

	protected String elementId;

	protected String elementType;

	protected String targetId;

	protected String targetLayerId;

	@Override
	public String execute() throws Exception {
		ThemePress.getBodyAsString(getPage());

		MacroDefinition moving = getPageWrapper().contentMacro(
				"content-" + getElementType(), getElementId());
		// target and container are looked up in the page as it was before removal; a missing
		// target is allowed and means appending to the container.
		MacroDefinition target = getPageWrapper().contentMacro(
				"content-" + getElementType(), getTargetId());
		MacroDefinition container = getPageWrapper().contentMacro(
				"content-" + getContainerType(), getContainerId());

		if (moving == null) {
			return setJSONError("Cannot find content-" + getElementType()
					+ " macro " + getElementId() + " on " + getPage());
		}
		if (container == null) {
			return setJSONError("Cannot find content-" + getContainerType()
					+ " macro " + getContainerId() + " on " + getPage());
		}

		// Remove element from old location. If last inside a layer, remove
		// layer, too.
		String newPageBody = ThemePress.getBodyAsString(getPage());
		// From here on every step edits newPageBody, not the saved page, so each change builds on
		// the previous one.
		newPageBody = MacroParser.removeMacroFromStorageFormat(getPage(),
				newPageBody, moving);
		// The layer is read from the edited body so blocksRemaining no longer counts the removed
		// element.
		MacroDefinition layer = getPageWrapper().layerFromStorageFormat(
				newPageBody, getLayerId());
		if (layer == null) {
			return setJSONError("Cannot find content-layer macro "
					+ getLayerId() + " on " + getPage());
		}
		List<MacroDefinition> blocksRemaining = getPageWrapper()
				.blocksFromStorageFormat(layer.getBodyText());
		// A layer whose only block was the moved element is now empty and is removed as well.
		if (blocksRemaining.isEmpty()) {
			newPageBody = MacroParser.removeMacroFromStorageFormat(getPage(),
					newPageBody, layer);
		}

		// Move element
		if (target == null) {
			// Appends the element's storage format after the container's body as it is once the
			// element is removed.
			container = getPageWrapper().contentMacroFromStorageFormat(newPageBody,
					"content-" + getContainerType(), getContainerId());
			// The container was re-read from newPageBody so it matches the text being replaced;
			// the clone carries the new body while the re-read macro stays the match key.
			MacroDefinition newContainer = MacroParser.clone(container);
			newContainer.setBody(new RichTextMacroBody(container.getBodyText()
					+ MacroParser.macroAsStorageFormat(getPage(), moving)));
			newPageBody = MacroParser.replaceMacroInStorageFormat(getPage(),
					newPageBody, container, newContainer);
		} else {
			// The placement flag passed is true only when after is unset.
			newPageBody = MacroParser.insertMacroIntoStorageFormat(getPage(),
					newPageBody, moving, target,
					!BravelixString.isSet(getAfter()));
		}
		// Rebalances columns across the whole body, since both the source and the destination may
		// have changed.
		newPageBody = getPageWrapper()
				.rebalanceColumnsFromStorageFormat(newPageBody);

		// Save
		ThemePress.save(getPage(), newPageBody, getElementType() + " moved",
				false);

		// Return JSON
		List<MacroDefinition> macrosToReplace = new ArrayList<MacroDefinition>();
		macrosToReplace.add(getPageWrapper().layer(getLayerId()));
		// The target layer is added only when it differs, so a move within one layer re-renders it
		// once; getLayerId is dereferenced here, so it must be set.
		if (!getLayerId().equals(getTargetLayerId())) {
			macrosToReplace.add(getPageWrapper().layer(getTargetLayerId()));
		}
		JSONObject json = PageDesignerResponse.jsonResponse(getPage(), true,
				macrosToReplace, "move", isReload());
		json.put("id", "content-" + getElementType() + "-" + getElementId());
		setJSONResult(json);
		return SUCCESS;
	}

	public String getAfter() {
		return after;
	}

	public String getContainerId() {
		return containerId;
	}

	public String getContainerType() {
		return containerType;
	}

	public String getElementId() {
		return elementId;
	}

	public String getElementType() {
		return elementType;
	}

	public String getTargetId() {
		return targetId;
	}

	public String getTargetLayerId() {
		return targetLayerId;
	}

	public void setAfter(String after) {
		this.after = after;
	}

	public void setContainerId(String containerId) {
		this.containerId = containerId;
	}

	public void setContainerType(String containerType) {
		this.containerType = containerType;
	}

	public void setElementId(String elementId) {
		this.elementId = elementId;
	}

	public void setElementType(String elementType) {
		this.elementType = elementType;
	}

	public void setTargetId(String targetId) {
		this.targetId = targetId;
	}

	public void setTargetLayerId(String targetLayerId) {
		this.targetLayerId = targetLayerId;
	}

}
