/* Stand-in for Confluence: a web item's label (the text of its i18n key). */
package com.atlassian.plugin.web.model;

import javax.servlet.http.HttpServletRequest;

import java.util.Map;

public interface WebLabel {
    String getDisplayableLabel(HttpServletRequest request, Map<String, Object> context);
}
