package com.bravelix.theme.actions;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.actions.AbstractSpaceAdminAction;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixList;
import com.bravelix.core.util.BravelixString;
import com.bravelix.theme.settings.BravelixThemeSettings;

import java.util.List;

/**
 * Space specific settings.
 */
public class BravelixSettingsSpaceAction extends AbstractSpaceAdminAction
{
	protected String masterSpaceKey;
	protected String blogMasterSpaceKey;
	protected String menuSpaceKey;
	protected String headerSpaceKey;
	protected String footerSpaceKey;
	protected String bannerSpaceKey;
	protected String extra;
	protected String logoTargetSpaceKey;
	protected String logoFromTheme;

	protected String draftsDisabled = "";
	protected String quickSearchSpaceOnly = "";
	protected String pageNumbersEnabled = "";

	protected String draftSharingEnabled = "";
	protected String draftSharingUsername = "";
	protected String publisherGroups = "";

	@Override
	/** Saves the values the user chose for this space. */
	public String doDefault() throws Exception
	{
		BravelixThemeSettings.setLayoutSpace(getSpace(), getMasterSpaceKey());
		BravelixThemeSettings.setBlogLayoutSpace(
			getSpace(),
			getBlogMasterSpaceKey());
		BravelixThemeSettings.setMenuSpace(getSpace(), getMenuSpaceKey());
		BravelixThemeSettings.setHeaderSpace(getSpace(), getHeaderSpaceKey());
		BravelixThemeSettings.setFooterSpace(getSpace(), getFooterSpaceKey());
		BravelixThemeSettings.setBannerSpace(getSpace(), getBannerSpaceKey());
		BravelixThemeSettings.setLogoTargetSpace(getSpace(), getLogoTargetSpaceKey());
		BravelixThemeSettings.setLogoFromTheme(getSpace(), getLogoFromTheme());
		BravelixThemeSettings.setDraftsDisabled(getSpace(), getDraftsDisabled());
		BravelixThemeSettings.setPageNumbersEnabled(
			getSpace(),
			getPageNumbersEnabled());
		BravelixThemeSettings.setDraftSharingEnabled(
			getSpace(),
			getDraftSharingEnabled());
		BravelixThemeSettings.setDraftSharingUsername(
			getSpace(),
			getDraftSharingUsername());
		BravelixThemeSettings.setPublisherGroups(
			getSpace(),
			getPublisherGroups());
		BravelixThemeSettings.setQuickSearchSpaceOnly(
			getSpace(),
			getQuickSearchSpaceOnly());
		return SUCCESS;
	}

	@Override
	public String execute() throws Exception
	{
		// Load the stored settings for display
		setMasterSpaceKey(BravelixThemeSettings.getLayoutSpace(getSpace()));
		setBlogMasterSpaceKey(BravelixThemeSettings.getBlogLayoutSpace(getSpace()));
		setMenuSpaceKey(BravelixThemeSettings.getMenuSpace(getSpace()));
		setHeaderSpaceKey(BravelixThemeSettings.getHeaderSpace(getSpace()));
		setFooterSpaceKey(BravelixThemeSettings.getFooterSpace(getSpace()));
		setBannerSpaceKey(BravelixThemeSettings.getBannerSpace(getSpace()));
		setLogoTargetSpaceKey(BravelixThemeSettings.getLogoTargetSpace(getSpace()));
		setLogoFromTheme(BravelixThemeSettings.getLogoFromTheme(getSpace()));
		setDraftsDisabled(BravelixThemeSettings.getDraftsDisabled(getSpace()));
		setPageNumbersEnabled(
			BravelixThemeSettings.isPageNumbersEnabled(getSpace())
				? "checked"
				: null);
		setDraftSharingEnabled(
			BravelixThemeSettings.isDraftSharingEnabled(getSpace())
				? "checked"
				: null);
		setDraftSharingUsername(
			BravelixThemeSettings.getDraftSharingUsername(getSpace()));
		setPublisherGroups(BravelixThemeSettings.getPublisherGroups(getSpace()));
		setQuickSearchSpaceOnly(
			BravelixThemeSettings.getQuickSearchSpaceOnly(getSpace()));
		return INPUT;
	}

	/** Space key to pull the banner from for this space. */
	public String getBannerSpaceKey()
	{
		return bannerSpaceKey;
	}

	/** Name of the space to pull the banner from for this space. */
	public String getBannerSpaceName()
	{
		return Confluence.getSpaceName(getBannerSpaceKey());
	}

	public String getBlogMasterSpaceKey()
	{
		return blogMasterSpaceKey;
	}

	/**
	 * Name of the space to pull the blog layout from for this space.
	 */
	public String getBlogMasterSpaceName()
	{
		return Confluence.getSpaceName(getBlogMasterSpaceKey());
	}

	public String getDraftsDisabled()
	{
		return draftsDisabled;
	}

	public String getDraftSharingEnabled()
	{
		return draftSharingEnabled;
	}

	public String getDraftSharingUsername()
	{
		return draftSharingUsername;
	}

	public String getExtra()
	{
		return extra;
	}

	/** Space key to pull the footer from for this space. */
	public String getFooterSpaceKey()
	{
		return footerSpaceKey;
	}

	/** Name of the space to pull the footer from for this space. */
	public String getFooterSpaceName()
	{
		return Confluence.getSpaceName(getFooterSpaceKey());
	}

	/** Space key to pull the header from for this space. */
	public String getHeaderSpaceKey()
	{
		return headerSpaceKey;
	}

	/** Name of the space to pull the header from for this space. */
	public String getHeaderSpaceName()
	{
		return Confluence.getSpaceName(getHeaderSpaceKey());
	}

	/** Publisher groups entered that do not exist, or null if all exist. */
	public String getInvalidPublisherGroups()
	{
		BravelixList invalid = new BravelixList();
		for (String groupName : BravelixString.splitCommaSeparated(getPublisherGroups()))
		{
			if (Confluence.getGroup(groupName) == null)
			{
				invalid.add(groupName);
			}
		}
		return invalid.isEmpty() ? null : invalid.join(", ");
	}

	public String getLogoFromTheme()
	{
		return logoFromTheme;
	}

	public String getLogoTargetSpaceKey()
	{
		return logoTargetSpaceKey;
	}

	public String getLogoTargetSpaceName()
	{
		Space targetSpace = Confluence.getSpace(getLogoTargetSpaceKey());
		return targetSpace == null ? null : targetSpace.getName();
	}

	/** Space key to pull a master layout file from for this space. */
	public String getMasterSpaceKey()
	{
		return masterSpaceKey;
	}

	/** Name of the space to pull a master layout file from for this space. */
	public String getMasterSpaceName()
	{
		return Confluence.getSpaceName(getMasterSpaceKey());
	}

	/** Space key to pull the responsive menu from for this space. */
	public String getMenuSpaceKey()
	{
		return menuSpaceKey;
	}

	/** Name of the space to pull the responsive menu from for this space. */
	public String getMenuSpaceName()
	{
		return Confluence.getSpaceName(getMenuSpaceKey());
	}

	public String getPageNumbersEnabled()
	{
		return pageNumbersEnabled;
	}

	public String getPublisherGroups()
	{
		return publisherGroups;
	}

	public String getQuickSearchSpaceOnly()
	{
		return quickSearchSpaceOnly;
	}
	
	/** All spaces viewable by the current user. */
	public List<Space> getSpaces()
	{
		return Confluence.getViewableSpaces();
	}

	public boolean isDraftSharingUsernameValid()
	{
		return Confluence.isUsernameValid(getDraftSharingUsername());
	}

	public void setBannerSpaceKey(String spaceKey)
	{
		this.bannerSpaceKey = spaceKey;
	}

	public void setBlogMasterSpaceKey(String spaceKey)
	{
		blogMasterSpaceKey = spaceKey;
	}

	public void setDraftsDisabled(String draftsDisabled)
	{
		this.draftsDisabled = draftsDisabled;
	}

	public void setDraftSharingEnabled(String draftSharingEnabled)
	{
		this.draftSharingEnabled = draftSharingEnabled;
	}

	public void setDraftSharingUsername(String draftSharingUsername)
	{
		this.draftSharingUsername = draftSharingUsername;
	}

	public void setExtra(String extra)
	{
		this.extra = extra;
	}

	public void setFooterSpaceKey(String spaceKey)
	{
		this.footerSpaceKey = spaceKey;
	}

	public void setHeaderSpaceKey(String spaceKey)
	{
		headerSpaceKey = spaceKey;
	}

	public void setLogoFromTheme(String logoFromTheme)
	{
		this.logoFromTheme = logoFromTheme;
	}

	public void setLogoTargetSpaceKey(String logoTargetSpaceKey)
	{
		this.logoTargetSpaceKey = logoTargetSpaceKey;
	}

	public void setMasterSpaceKey(String spaceKey)
	{
		masterSpaceKey = spaceKey;
	}

	public void setMenuSpaceKey(String spaceKey)
	{
		menuSpaceKey = spaceKey;
	}

	public void setPageNumbersEnabled(String pageNumbersEnabled)
	{
		this.pageNumbersEnabled = pageNumbersEnabled;
	}

	public void setPublisherGroups(String publisherGroups)
	{
		this.publisherGroups = publisherGroups;
	}

	public void setQuickSearchSpaceOnly(String quickSearchSpaceOnly)
	{
		this.quickSearchSpaceOnly = quickSearchSpaceOnly;
	}

	@Override
	public void validate()
	{
		super.validate();
		if ( ! Confluence.isConfluenceAdministrator() && 
			! Confluence.canAdministerSpace(getSpace()))
		{
			addActionError(getText("config.insufficient.permissions"));
		}
	}
}
