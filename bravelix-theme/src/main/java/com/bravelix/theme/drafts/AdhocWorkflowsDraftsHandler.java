/*
 * Implements DraftHandler for pages run by an approvals workflow whose state lives in page and
 * space metadata. Confluence drafts are bypassed: a draft save writes the page at once, draft
 * lookups return null or empty lists, and publishing does nothing. getVersionForCurrentUser picks
 * what a reader sees. If the page is in a workflow draft state and the history-visibility setting
 * denies the user, getPublishedVersion finds the approved version number in the approvals XML and
 * loads that version instead of the page.
 */
package com.bravelix.theme.drafts;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.DefaultSaveContext;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Draft;
import com.bravelix.core.confluence.BravelixBandanaManager;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixString;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdhocWorkflowsDraftsHandler
	implements DraftHandler {

	protected static final String FINAL_APPROVAL_KEY =
		"com.comalatech.workflow.approvals.key"; // set on page
	protected static final String FINAL_APPROVALS =
		"com.comalatech.workflow.approvals"; // set on page
	protected static final String HISTORY_VISIBILITY =
		"com.comalatech.workflow.config.history.page"; // set on space
	protected static final String WORKFLOWS_STATE = "metadata.awpState"; // set on page
	protected static final String DRAFT = "Draft";
	protected static final String SPACE_ADMINS = "spaceadmins";
	protected static final String CONTRIBUTORS = "contributors";
	protected static final String DEFAULT = "default";
	protected static final String ANY = "any";

	/**
	 * One shared instance, created on the first getHandler call and reused after that.
	 */
	protected static AdhocWorkflowsDraftsHandler draftHandler;

	public static AdhocWorkflowsDraftsHandler getHandler() {
		if ( draftHandler == null ) {
			draftHandler = new AdhocWorkflowsDraftsHandler();
		}
		return draftHandler;
	}

	@Override
	public boolean canMergeDraft( AbstractPage aDraftPage ) {
		return true; // everything is published
	}

	/**
	 * Reads the space's visibility entry first. "spaceadmins" is mapped to "contributors". An
	 * unset value or "default" falls back to the global entry stored under a null space. For
	 * example, space "default" with global "any" lets everyone view. Any other final value leaves
	 * the decision to the edit, site-admin and set-permissions checks.
	 */
	public boolean canViewDraft( AbstractPage aDraftPage ) {
		String visibility = BravelixBandanaManager.getEntry(
				Confluence.getSpace( aDraftPage ), HISTORY_VISIBILITY );
		if ( SPACE_ADMINS.equals( visibility ) ) {
			visibility = CONTRIBUTORS;
		}
		// Because "spaceadmins" has already become "contributors", it counts as set and never
		// reaches the global fallback.
		if ( !BravelixString.isSet( visibility ) || DEFAULT.equals( visibility ) ){
			visibility = BravelixBandanaManager.getEntry( null, HISTORY_VISIBILITY );
		}

		return ANY.equals( visibility )
			|| Confluence.canEdit( aDraftPage )
			|| Confluence.isConfluenceAdministrator()
			|| Confluence.canSetPermissions(
					Confluence.getSpace( aDraftPage ) );
	}

	@Override
	public Draft createDraft(AbstractPage aAbstractPage) throws Exception {
		return null;
	}

	@Override
	public Draft createDraft(
			AbstractPage aAbstractPage,
			String aDraftXhtmlContent,
			String aDraftVersionComment,
			boolean aDraftMinorEdit)
					throws Exception {
		// Delegates with the page's current version as the version the edit started from.
		return createDraft( aAbstractPage,
			aDraftXhtmlContent,
			aDraftVersionComment,
			aDraftMinorEdit,
			aAbstractPage.getVersion() );
	}

	@Override
	public Draft createDraft(
			AbstractPage aPage,
			String aXhtmlContent,
			String aVersionComment,
			boolean aNotifyWatchers,
			int aOriginalVersion)
					throws Exception {
		// The edit check comes before the write. Content goes straight onto the page as a new
		// version and no Draft object exists, so the caller always gets null.
		if ( !Confluence.canEdit( aPage ) ) {
			throw new Exception( "You don't have permission to edit." );
		}
		Confluence.updatePage(aPage, aXhtmlContent, aVersionComment,
				aNotifyWatchers);

		return null;
	}

	@Override
	public void discardCreatePageDraft(String aContentType, String aSpaceKey) {
		return;
	}

	@Override
	public void discardDraft(AbstractPage aPage) {
		return;
	}

	@Override
	public void discardDraft(long aPageId) {
		// Each id-based overload resolves the page or blog post and then delegates to the
		// page-based variant.
		discardDraft( Confluence.getPageOrBlogPost( aPageId ));
	}

	@Override
	public boolean draftForUserIsOutOfDate(AbstractPage aDraftPage) {
		return false;
	}

	@Override
	public List<Draft> getAllDraftsForSpace(String aSpaceKey) {
		return new ArrayList<Draft>();
	}

	@Override
	public Draft getCreatePageDraft(String aContentType, String aSpaceKey) {
		return null;
	}

	@Override
	public Draft getDraft(AbstractPage aPage) {
		return null;
	}

	@Override
	public Draft getDraft(long aPageId) {
		return getDraft(Confluence.getPageOrBlogPost(aPageId));
	}

	@Override
	public List<Draft> getDrafts() {
		return new ArrayList<Draft>();
	}

	@Override
	public List<Draft> getDrafts(AbstractPage aPage) {
		return new ArrayList<Draft>();
	}

	@Override
	public List<Draft> getDraftsByOtherUsers(AbstractPage aPage) {
		return new ArrayList<Draft>();
	}

	@Override
	public List<Draft> getDraftsByOtherUsers(long aPageId) {
		return getDraftsByOtherUsers(Confluence.getPageOrBlogPost(aPageId));
	}

	@Override
	public String getDraftUsername(AbstractPage aPage) {
		// Names the last modifier of the page's current version, since the page itself stands in
		// for any draft.
		return Confluence.getCurrent(aPage).getLastModifierName();
	}

	@Override
	public boolean hasDraft(AbstractPage aPage) {
		return false;
	}

	@Override
	public ContentEntityObject getPublishedVersion(AbstractPage aPage) {
		// With no final approval id in the metadata there is no approved version, and null is
		// returned.
		String finalApprovalId = getFinalApprovalIdString( aPage );
		if ( !BravelixString.isSet( finalApprovalId ) ) {
			return null;
		}
		// The id is quoted, so it matches literally. For id 7 and the text
		// "<ApprovalCheck><version>3</version><id>7</id></ApprovalCheck>", group 1 is "3".
		String rx = "<ApprovalCheck>.*<version>(.*?)</version>.*?<id>"
				+ Pattern.quote( finalApprovalId ) + "</id>.*?</ApprovalCheck>";
		Pattern p = Pattern.compile( rx );
		// Without DOTALL, "." does not cross line breaks, so the match depends on removeWhiteSpace
		// leaving none between the tags.
		Matcher m = p.matcher(
				BravelixString.removeWhiteSpace( getFinalApprovalsXML( aPage ) ) );
		if ( !m.find() ) {
			// An approval id that has no matching entry in the XML falls back to the page as it is
			// now.
			return aPage; // has final but entry is missing
		}

		// parseInt throws NumberFormatException if the captured text is not an integer.
		int version = Integer.parseInt( m.group( 1 ) );
		return Confluence.getPageVersion( aPage, version );
	}

	/**
	 * parseInt throws NumberFormatException when the metadata entry is missing or not numeric.
	 */
	protected int getFinalApprovalId( AbstractPage aPage ) {
		return Integer.parseInt( getFinalApprovalIdString( aPage ) );
	}

	protected String getFinalApprovalIdString( AbstractPage aPage ) {
		return Confluence.getMetaData( aPage, FINAL_APPROVAL_KEY );
	}

	protected String getFinalApprovalsXML( AbstractPage aPage ) {
		return Confluence.getMetaDataText( aPage, FINAL_APPROVALS );
	}

	protected String getAwpState( AbstractPage aPage ) {
		return Confluence.getMetaDataText( aPage, WORKFLOWS_STATE );
	}

	@Override
	public ContentEntityObject getVersionForCurrentUser(AbstractPage aPage) {
		// Users who may view drafts, and any page not in a workflow draft state, get the page
		// itself. Only the remaining case loads the approved version.
		return hasAwpDraft( aPage )
			&& !canViewDraft( aPage )
				? getPublishedVersion( aPage )
				: aPage; // user can see draft
	}

	/**
	 * True when the page has never been approved or its workflow state is "Draft" in any letter
	 * case. For a never-approved page, a user who cannot view drafts therefore gets null from
	 * getVersionForCurrentUser.
	 */
	protected boolean hasAwpDraft( AbstractPage aPage ) {
		return getFinalApprovalIdString( aPage ) == null
			|| DRAFT.equalsIgnoreCase( getAwpState( aPage ) );
	}

	protected boolean hasFinalApproval( AbstractPage aPage ) {
		return getFinalApprovalIdString( aPage ) != null;
	}

	@Override
	public void publish(AbstractPage aDraftPage,
			String aDraftVersionComment,
			boolean aDraftMinorEdit) throws Exception {
		// everything is published
	}

	@Override
	public void publish(String aDraftId, String aDraftVersionComment,
			boolean aDraftMinorEdit) throws Exception {
		// Resolves the page from its id and delegates to the page variant, which does nothing.
		publish( Confluence.getPageOrBlogPost( aDraftId ), aDraftVersionComment,
				aDraftMinorEdit );
	}

	@Override
	public void saveCreationDatePreservingDraft( AbstractPage aPage, Date aNewCreationDate ) {
		// An unchanged date returns before anything is saved.
		Date origCreateDate = aPage.getCreationDate();
		if ( origCreateDate.equals( aNewCreationDate ) ) {
			return;
		}

		DefaultSaveContext saveContext = new DefaultSaveContext();
		saveContext.setMinorEdit( false );

		// The clone is taken before the date changes, so saveContentEntity receives the old and
		// new states as separate objects. The save is marked as not minor.
		AbstractPage origPage = Confluence.clone( aPage );
		aPage.setCreationDate( aNewCreationDate );
		Confluence.getPageManager().saveContentEntity( aPage, origPage, saveContext );
	}

	@Override
	public void saveTitlePreservingDraft( AbstractPage aPage, String aNewTitle ) {
		// Renames the page itself, since there is no separate draft to keep in step.
		Confluence.getPageManager().renamePage( aPage, aNewTitle );
	}
}
