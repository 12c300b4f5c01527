package com.bravelix.publish.drafts;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Draft;
import com.atlassian.confluence.pages.DraftManager;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixString;
import com.bravelix.theme.drafts.AdhocWorkflowsDraftsHandler;
import com.bravelix.theme.drafts.DraftHandler;
import com.bravelix.theme.settings.BravelixThemeSettings;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Edits are kept as a draft, one per page and draft user, in Confluence's drafts until they are
 * published to the page. The draft user is the current user, or the space's draft sharing user
 * when draft sharing is on, so that everyone edits one shared draft.
 */
public class ZenDraftHandler implements DraftHandler {

	protected static ZenDraftHandler draftHandler;

	/**
	 * A lazily created instance that is shared by all callers.
	 */
	public static ZenDraftHandler getHandler() {
		if (draftHandler == null) {
			draftHandler = new ZenDraftHandler();
		}
		return draftHandler;
	}

	protected DraftManager getDraftManager() {
		return Confluence.getDraftManager();
	}

	/**
	 * A draft can be merged unless the page has changed since the draft began.
	 */
	@Override
	public boolean canMergeDraft(AbstractPage aDraftPage) {
		return !draftForUserIsOutOfDate(aDraftPage);
	}

	/**
	 * Starts the draft from the page's content.
	 */
	@Override
	public Draft createDraft(AbstractPage aAbstractPage) throws Exception {
		return createDraft(aAbstractPage, aAbstractPage.getBodyAsString(), null, false);
	}

	@Override
	public Draft createDraft(AbstractPage aAbstractPage, String aDraftXhtmlContent, String aDraftVersionComment,
			boolean aDraftMinorEdit) throws Exception {
		return createDraft(aAbstractPage, aDraftXhtmlContent, aDraftVersionComment, aDraftMinorEdit,
				aAbstractPage.getVersion());
	}

	/**
	 * Saves the content as the draft user's draft; the page stays as it is until publish. The
	 * version comment is not kept, since publish takes its own. An existing draft keeps the
	 * version it began from.
	 */
	@Override
	public Draft createDraft(AbstractPage aPage, String aXhtmlContent, String aVersionComment,
			boolean aNotifyWatchers, int aOriginalVersion) throws Exception {
		if (!Confluence.canEdit(aPage)) {
			throw new Exception("You don't have permission to edit.");
		}
		Draft draft = getDraft(aPage);
		if (draft == null) {
			draft = new Draft();
			draft.setPageId(aPage.getIdAsString());
			draft.setDraftType(aPage.getType());
			draft.setDraftSpaceKey(Confluence.getSpaceKey(aPage));
			draft.setCreatorName(getDraftUsername(aPage));
			draft.setTitle(aPage.getTitle());
			draft.setPageVersion(aOriginalVersion);
		}
		draft.setBodyAsString(aXhtmlContent);
		draft.setLastModifierName(Confluence.getUsername());
		getDraftManager().saveDraft(draft);
		return draft;
	}

	/**
	 * The current user's draft of a page not yet created is kept under page id 0 and the space
	 * key.
	 */
	@Override
	public void discardCreatePageDraft(String aContentType, String aSpaceKey) {
		Draft draft = getCreatePageDraft(aContentType, aSpaceKey);
		if (draft != null) {
			getDraftManager().removeDraft(draft);
		}
	}

	@Override
	public void discardDraft(AbstractPage aPage) {
		Draft draft = getDraft(aPage);
		if (draft != null) {
			getDraftManager().removeDraft(draft);
		}
	}

	@Override
	public void discardDraft(long aPageId) {
		discardDraft(Confluence.getPageOrBlogPost(aPageId));
	}

	@Override
	public boolean draftForUserIsOutOfDate(AbstractPage aDraftPage) {
		Draft draft = getDraft(aDraftPage);
		return draft != null && draft.getPageVersion() < aDraftPage.getVersion();
	}

	@Override
	public Draft getCreatePageDraft(String aContentType, String aSpaceKey) {
		return getDraftManager().findDraft(0L, Confluence.getUsername(), aContentType, aSpaceKey);
	}

	@Override
	public Draft getDraft(AbstractPage aPage) {
		return getDraftManager().findDraft(aPage.getId(), getDraftUsername(aPage), aPage.getType(),
				Confluence.getSpaceKey(aPage));
	}

	@Override
	public Draft getDraft(long aPageId) {
		return getDraft(Confluence.getPageOrBlogPost(aPageId));
	}

	/**
	 * The current user's drafts.
	 */
	@Override
	public List<Draft> getDrafts() {
		return getDraftManager().findDraftsForUser(Confluence.getUser());
	}

	@Override
	public List<Draft> getAllDraftsForSpace(String aSpaceKey) {
		return getDraftManager().getDraftsForSpace(aSpaceKey);
	}

	/**
	 * Every user's draft of the page.
	 */
	@Override
	public List<Draft> getDrafts(AbstractPage aPage) {
		List<Draft> drafts = new ArrayList<Draft>();
		for (Draft draft : getAllDraftsForSpace(Confluence.getSpaceKey(aPage))) {
			if (aPage.getIdAsString().equals(draft.getPageId())) {
				drafts.add(draft);
			}
		}
		return drafts;
	}

	@Override
	public List<Draft> getDraftsByOtherUsers(AbstractPage aPage) {
		List<Draft> drafts = getDrafts(aPage);
		drafts.remove(getDraft(aPage));
		return drafts;
	}

	@Override
	public List<Draft> getDraftsByOtherUsers(long aPageId) {
		return getDraftsByOtherUsers(Confluence.getPageOrBlogPost(aPageId));
	}

	@Override
	public String getDraftUsername(AbstractPage aPage) {
		String sharingUsername = BravelixThemeSettings.getDraftSharingUsername(Confluence.getSpaceKey(aPage));
		return BravelixThemeSettings.isDraftSharingEnabled(aPage) && BravelixString.isSet(sharingUsername)
				? sharingUsername : Confluence.getUsername();
	}

	/**
	 * Drafts are kept apart from the page, so the page itself is the published version.
	 */
	@Override
	public ContentEntityObject getPublishedVersion(AbstractPage aPage) {
		return aPage;
	}

	/**
	 * The draft user's draft when there is one, else the page.
	 */
	@Override
	public ContentEntityObject getVersionForCurrentUser(AbstractPage aPage) {
		Draft draft = getDraft(aPage);
		return draft != null ? draft : aPage;
	}

	@Override
	public boolean hasDraft(AbstractPage aPage) {
		return getDraft(aPage) != null;
	}

	/**
	 * Saves the draft's content and title on the page and removes the draft. Without a draft
	 * there is nothing to publish.
	 */
	@Override
	public void publish(AbstractPage aDraftPage, String aDraftVersionComment, boolean aDraftMinorEdit)
			throws Exception {
		Draft draft = getDraft(aDraftPage);
		if (draft == null) {
			return;
		}
		Confluence.updatePage(aDraftPage, draft.getBodyAsString(), aDraftVersionComment, aDraftMinorEdit);
		if (!draft.getTitle().equals(aDraftPage.getTitle())) {
			Confluence.getPageManager().renamePage(aDraftPage, draft.getTitle());
		}
		getDraftManager().removeDraft(draft);
	}

	@Override
	public void publish(String aDraftId, String aDraftVersionComment, boolean aDraftMinorEdit) throws Exception {
		publish(Confluence.getPageOrBlogPost(aDraftId), aDraftVersionComment, aDraftMinorEdit);
	}

	/**
	 * The date is saved on the page straight away, as the workflows handler does; a draft is left
	 * as it is.
	 */
	@Override
	public void saveCreationDatePreservingDraft(AbstractPage aPage, Date aNewCreationDate) {
		AdhocWorkflowsDraftsHandler.getHandler().saveCreationDatePreservingDraft(aPage, aNewCreationDate);
	}

	/**
	 * The page is renamed straight away, and a draft takes the new title with its content kept.
	 */
	@Override
	public void saveTitlePreservingDraft(AbstractPage aPage, String aNewTitle) {
		Confluence.getPageManager().renamePage(aPage, aNewTitle);
		Draft draft = getDraft(aPage);
		if (draft != null) {
			draft.setTitle(aNewTitle);
			getDraftManager().saveDraft(draft);
		}
	}
}
