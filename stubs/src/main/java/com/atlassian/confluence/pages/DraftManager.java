/* Stand-in for Confluence: each user's drafts of pages and blog posts, in memory. */
package com.atlassian.confluence.pages;

import com.atlassian.user.User;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class DraftManager {
    private final PageManager pageManager;
    private final List<Draft> drafts = new ArrayList<>();

    public DraftManager(PageManager pageManager) {
        this.pageManager = pageManager;
    }

    /** Stores the draft (its creator is its owner); a new draft gets an id. */
    public synchronized void saveDraft(Draft draft) {
        if (draft.getId() == 0) {
            draft.setId(pageManager.newId());
            drafts.add(draft);
        }
        draft.setLastModificationDate(new Date());
    }

    /** The owner's draft of the page (id 0: a new page) of that type ("page" or "blogpost") in the space, or null. */
    public synchronized Draft findDraft(Long pageId, String owner, String type, String spaceKey) {
        for (Draft draft : drafts) {
            if (Objects.equals(draft.getPageId(), String.valueOf(pageId)) && Objects.equals(draft.getCreatorName(), owner)
                    && Objects.equals(draft.getDraftType(), type) && Objects.equals(draft.getDraftSpaceKey(), spaceKey)) {
                return draft;
            }
        }
        return null;
    }

    public synchronized List<Draft> findDraftsForUser(User user) {
        List<Draft> found = new ArrayList<>();
        for (Draft draft : drafts) {
            if (user != null && user.getName().equals(draft.getCreatorName())) found.add(draft);
        }
        return found;
    }

    public synchronized List<Draft> getDraftsForSpace(String spaceKey) {
        List<Draft> found = new ArrayList<>();
        for (Draft draft : drafts) {
            if (Objects.equals(spaceKey, draft.getDraftSpaceKey())) found.add(draft);
        }
        return found;
    }

    public synchronized void removeDraft(Draft draft) {
        drafts.remove(draft);
    }
}
