/* Stand-in for Confluence: keeps the users' drafts of pages and blog posts, in memory. */
package com.atlassian.confluence.pages;

import com.atlassian.user.User;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class DraftManager {
    private final List<Draft> drafts = new CopyOnWriteArrayList<>();
    private final AtomicLong nextId = new AtomicLong(1);

    /** The owner's draft of that type for the page; page id 0 is a page not yet created in the space. */
    public Draft findDraft(Long pageId, String owner, String type, String spaceKey) {
        for (Draft draft : drafts) {
            if (draft.getPageId().equals(String.valueOf(pageId)) && Objects.equals(draft.getCreatorName(), owner)
                    && draft.getDraftType().equals(type) && (pageId != 0 || Objects.equals(draft.getDraftSpaceKey(), spaceKey))) {
                return draft;
            }
        }
        return null;
    }

    public List<Draft> findDraftsForUser(User user) {
        List<Draft> found = new ArrayList<>();
        for (Draft draft : drafts) {
            if (user != null && user.getName().equals(draft.getCreatorName())) found.add(draft);
        }
        return found;
    }

    public List<Draft> getDraftsForSpace(String spaceKey) {
        List<Draft> found = new ArrayList<>();
        for (Draft draft : drafts) {
            if (Objects.equals(spaceKey, draft.getDraftSpaceKey())) found.add(draft);
        }
        return found;
    }

    /** Stores a new draft under a new id, or marks a stored one as changed now. */
    public void saveDraft(Draft draft) {
        draft.setLastModificationDate(new Date());
        if (!drafts.contains(draft)) {
            draft.setId(nextId.getAndIncrement());
            drafts.add(draft);
        }
    }

    public void removeDraft(Draft draft) {
        drafts.remove(draft);
    }
}
