/*
 * Defines the draft operations a handler supplies for a page: creating, discarding, looking up and
 * publishing drafts, and choosing which version a reader sees. AdhocWorkflowsDraftsHandler
 * implements it. Lookups and discards come in pairs that take either a page or a numeric id.
 * Creation has overloads that add content, a version comment, a boolean flag and the version the
 * edit started from.
 */
package com.bravelix.theme.drafts;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Draft;

import java.util.Date;
import java.util.List;

public interface DraftHandler {

	public boolean canMergeDraft( AbstractPage aDraftPage );

	public abstract Draft createDraft(AbstractPage aAbstractPage)
			throws Exception;

	public abstract Draft createDraft(AbstractPage aAbstractPage,
			String aDraftXhtmlContent, String aDraftVersionComment,
			boolean aDraftMinorEdit) throws Exception;

	/**
	 * aOriginalVersion is the page version the edit began from; the four-argument form in
	 * AdhocWorkflowsDraftsHandler fills it with the page's current version.
	 */
	public abstract Draft createDraft(AbstractPage aAbstractPage,
			String aDraftXhtmlContent, String aDraftVersionComment,
			boolean aDraftMinorEdit, int aOriginalVersion) throws Exception;

	public abstract void discardCreatePageDraft(String aContentType,
			String aSpaceKey);

	public abstract void discardDraft(AbstractPage aPage);

	public abstract void discardDraft(long aPageId);

	public abstract boolean draftForUserIsOutOfDate(AbstractPage aDraftPage);

	public abstract Draft getCreatePageDraft(String aContentType, String aSpaceKey);

	public abstract Draft getDraft(AbstractPage aPage);

	public abstract Draft getDraft(long aPageId);

	public abstract List<Draft> getDrafts();

	public abstract List<Draft> getAllDraftsForSpace(String aSpaceKey);

	public abstract List<Draft> getDrafts(AbstractPage aPage);

	public abstract List<Draft> getDraftsByOtherUsers(AbstractPage aPage);

	public abstract List<Draft> getDraftsByOtherUsers(long aPageId);

	public abstract String getDraftUsername(AbstractPage aPage);

	/**
	 * May return the page itself, an older stored version or null, as AdhocWorkflowsDraftsHandler
	 * shows.
	 */
	public abstract ContentEntityObject getPublishedVersion(AbstractPage aPage);

	/**
	 * Returns the content the current user is shown, either the page itself or a version the
	 * implementation picks for them.
	 */
	public abstract ContentEntityObject getVersionForCurrentUser(AbstractPage aPage);

	public abstract boolean hasDraft(AbstractPage aPage);

	public abstract void publish(AbstractPage aDraftPage,
			String aDraftVersionComment, boolean aDraftMinorEdit)
			throws Exception;

	public abstract void publish(String aDraftId,
			String aDraftVersionComment, boolean aDraftMinorEdit)
					throws Exception;

	/**
	 * In AdhocWorkflowsDraftsHandler these two save the changed date or title directly on the
	 * page.
	 */
	public abstract void saveCreationDatePreservingDraft( AbstractPage aDraftPage, Date aNewCreationDate );

	public abstract void saveTitlePreservingDraft( AbstractPage aDraftPage, String aNewTitle );
}
