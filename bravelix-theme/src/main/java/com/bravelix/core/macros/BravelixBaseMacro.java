package com.bravelix.core.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.renderer.links.Link;
import com.atlassian.renderer.links.LinkResolver;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.user.User;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixString;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The base of the plug-in's macros, for the storage format (XHTML) and for the wiki renderer. The
 * parameters and context of the current call, and the Velocity context its template gets,
 * are kept on the instance: subclasses call execute here first, then renderTemplate, and
 * synchronize their execute so that one call at a time uses them.
 */
public abstract class BravelixBaseMacro extends BaseMacro implements Macro {
	protected Map parameters = new HashMap();
	protected ConversionContext conversionContext;
	protected Map<String, Object> velocityContext = new HashMap<String, Object>();

	/**
	 * Keeps the call's parameters and context, and starts the template's Velocity context
	 * from the default one with each parameter under its name (HTML-escaped, as stringValue gives
	 * it), the body as "body" and the macro itself as "macro". Renders nothing by itself.
	 */
	public String execute(Map parameters, String body, ConversionContext context) throws MacroExecutionException {
		this.parameters = (parameters == null) ? new HashMap() : parameters;
		this.conversionContext = context;
		velocityContext = MacroUtils.defaultVelocityContext();
		for (Object name : this.parameters.keySet()) {
			velocityContext.put((String) name, stringValue((String) name));
		}
		velocityContext.put("body", body);
		velocityContext.put("macro", this);
		return "";
	}

	public Macro.BodyType getBodyType() {
		return Macro.BodyType.RICH_TEXT;
	}

	public Macro.OutputType getOutputType() {
		return Macro.OutputType.BLOCK;
	}

	public RenderMode getBodyRenderMode() {
		return RenderMode.ALL;
	}

	/** Renders the template (a classpath path such as "zen/templates/clear.vm") with this call's Velocity context. */
	protected String renderTemplate(String templateName) {
		return VelocityUtils.getRenderedTemplate(templateName, velocityContext);
	}

	protected void velocityContextAdd(String key, Object value) {
		velocityContext.put(key, value);
	}

	public Map getParameters() {
		return parameters;
	}

	/** The parameter as given; "0" is the unnamed (default) parameter. Null when absent. */
	public String stringValueUnescaped(String name) {
		Object value = parameters.get(name);
		return (value == null) ? null : value.toString();
	}

	/** The parameter as given, or the default when it is absent or blank. */
	public String stringValueUnescaped(String name, String defaultValue) {
		String value = stringValueUnescaped(name);
		return BravelixString.isSet(value) ? value : defaultValue;
	}

	/** The parameter HTML-escaped, so that a template may write it; null when absent. */
	public String stringValue(String name) {
		return GeneralUtil.htmlEncode(stringValueUnescaped(name));
	}

	public boolean hasStringValue(String name) {
		return BravelixString.isSet(stringValueUnescaped(name));
	}

	/** True only for "true", in any case. */
	public boolean booleanValue(String name) {
		return booleanValue(name, false);
	}

	public boolean booleanValue(String name, boolean defaultValue) {
		return hasStringValue(name) ? "true".equalsIgnoreCase(stringValueUnescaped(name).trim()) : defaultValue;
	}

	/** The parameter as a whole number; 0 when absent or not a number. */
	public int integerValue(String name) {
		return isInteger(stringValueUnescaped(name)) ? Integer.parseInt(stringValueUnescaped(name).trim()) : 0;
	}

	public boolean isInteger(String value) {
		try {
			Integer.parseInt(value.trim());
			return true;
		}
		catch (RuntimeException ex) {
			return false;
		}
	}

	/** The names in the parameter, separated by commas or white space; empty when absent. */
	public List<String> listValue(String name) {
		return BravelixString.splitCommaOrSpaceSeparated(stringValueUnescaped(name));
	}

	/** The names in the parameter, separated by commas (names may hold spaces); empty when absent. */
	public List<String> commaSeparatedListValue(String name) {
		return BravelixString.splitCommaSeparated(stringValueUnescaped(name));
	}

	/**
	 * The page a parameter names: "Title" in the current page's space, or "SPACE:Title", either
	 * with an optional "#anchor". The default when the parameter is absent or names no page.
	 */
	public AbstractPage pageFromValue(String name, AbstractPage defaultPage) {
		String value = stringValueUnescaped(name);
		if (!BravelixString.isSet(value)) return defaultPage;
		int anchor = value.indexOf('#');
		String target = (anchor < 0) ? value.trim() : value.substring(0, anchor).trim();
		int colon = target.indexOf(':');
		Space space = getSpace();
		String spaceKey = (colon < 0) ? ((space == null) ? null : space.getKey()) : target.substring(0, colon);
		AbstractPage page = Confluence.getPage(spaceKey, target.substring(colon + 1));
		return (page == null) ? defaultPage : page;
	}

	/** The "#anchor" part of a page parameter, without the "#"; null when there is none. */
	public String anchorFromValue(String name) {
		String value = stringValueUnescaped(name);
		int anchor = (value == null) ? -1 : value.indexOf('#');
		return (anchor < 0) ? null : value.substring(anchor + 1);
	}

	/** The links in the body (view HTML), as the host's link resolver finds them. */
	public List<Link> extractLinks(String body) {
		LinkResolver linkResolver = (LinkResolver) ContainerManager.getComponent("linkResolver");
		return linkResolver.extractLinks(conversionContext.getPageContext(), body);
	}

	/** The page or blog post being rendered, or null. */
	public AbstractPage getPage() {
		return (conversionContext != null && conversionContext.getEntity() instanceof AbstractPage)
				? (AbstractPage) conversionContext.getEntity() : null;
	}

	/** The space of the page being rendered, or of the context's space key. */
	public Space getSpace() {
		AbstractPage page = getPage();
		if (page != null) return page.getSpace();
		return (conversionContext == null) ? null : Confluence.getSpace(conversionContext.getSpaceKey());
	}

	public boolean isMobile() {
		return conversionContext != null && "mobile".equals(conversionContext.getOutputDeviceType());
	}

	/** The current user is named in the "users" parameter (names separated by commas or white space). */
	public boolean isCurrentUserInUsers() {
		User user = Confluence.getUser();
		return user != null && listValue("users").contains(user.getName());
	}
}
