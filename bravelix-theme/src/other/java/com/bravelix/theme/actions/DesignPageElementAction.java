/*
 * Applies one parameter change from the page designer to a content macro, saves the page and
 * answers with JSON. The macro is found by element type and id, a clone is edited and swapped into
 * the stored body, and a column width change also rebalances the columns before the save.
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
import java.util.List;

public class DesignPageElementAction extends AbstractPageDesignActionSupport {

  @Override
  public String execute() throws Exception {
    MacroDefinition macro = getPageWrapper().contentMacro(
        "content-" + getElementType(), getElementId());

    if (macro == null) {
      return setJSONError("Cannot find content-" + getElementType()
          + "macro " + getElementId() + " on " + getPage());
    } else {
      boolean columnWidthChange = "width".equals(getName())
          && "column".equals(getElementType());

      // Bounds are inclusive: 0 and 100 pass, while 120 or -5 ends the action with an error before
      // the page is changed.
      if (columnWidthChange
          && (BravelixNumber.parseFloat(getValue()) < 0 || BravelixNumber
              .parseFloat(getValue()) > 100)) {
        return setJSONError("Valid widths are from 0 to 100.");
      }

      MacroDefinition newMacro = MacroParser.clone(macro);

      // With a container set, a name of "width" becomes the parameter "container-width"; without
      // one, the name is used as it stands.
      String parameterName = BravelixString.isSet(getContainer()) ? "container-"
          + getName() : getName();

      MacroParser
          .setParameter(newMacro, parameterName, getValue(), getPage());

      String newBody = ThemePress.getBodyAsString(getPage());
      // The untouched original is passed as the macro to find, and the edited clone as its
      // replacement.
      newBody = MacroParser.replaceMacroInStorageFormat(getPage(), newBody,
          macro, newMacro);

      if (columnWidthChange) {
        // Rebalancing works on the body that already holds the new width.
        newBody = getPageWrapper().rebalanceColumnsFromStorageFormat(
            newBody, newMacro);
      }

      ThemePress.save(getPage(), newBody,
          "change " + getElementType() + " " + getName() + " to "
              + getValue(), false);

      List<MacroDefinition> elements = new ArrayList<MacroDefinition>();
      // Only the macro for the request's layer is sent back as the changed element; the request
      // fields are echoed after it.
      elements.add(getPageWrapper().layer(getLayerId()));
      JSONObject json = PageDesignerResponse.jsonResponse(getPage(), true,
          elements, "change", isReload());
      json.put("elementType", getElementType());
      json.put("elementId", getElementId());
      json.put("container", getContainer());
      json.put("name", getName());
      json.put("value", getValue());
      setJSONResult(json);
      return SUCCESS;
    }
  }

}
