/*
 * Stand-in for Confluence: finds, stores and versions pages and blog posts, in memory. Every version has its own
 * id; an old version's getLatestVersion() is the current one. It also hands out the ids of all content.
 */
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.SaveContext;
import com.atlassian.confluence.event.events.content.page.PageCreateEvent;
import com.atlassian.confluence.event.events.content.page.PageUpdateEvent;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.user.User;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

public class PageManager {
    private static final Comparator<AbstractPage> BY_DATE = Comparator.comparing(AbstractPage::getCreationDate)
            .thenComparingLong(AbstractPage::getId);
    private final AtomicLong ids = new AtomicLong(100000);
    /** Every version of every page and blog post, by id, in the order they were saved. */
    private final Map<Long, AbstractPage> content = new LinkedHashMap<>();
    /** The old versions of each current page or blog post, oldest first. */
    private final Map<Long, List<AbstractPage>> versions = new HashMap<>();

    /** A new id for a piece of content. */
    public long newId() {
        return ids.incrementAndGet();
    }

    /** The page or blog post (current or old version) with this id, or null. */
    public synchronized AbstractPage getAbstractPage(long id) {
        return content.get(id);
    }

    /** The current page of that title in the space, or null. */
    public Page getPage(String spaceKey, String title) {
        for (AbstractPage page : current(spaceKey, Page.class)) {
            if (Objects.equals(page.getTitle(), title)) return (Page) page;
        }
        return null;
    }

    /** The current blog post of that title posted on the day, or null. */
    public BlogPost getBlogPost(String spaceKey, String title, Calendar day) {
        for (BlogPost post : getBlogPosts(spaceKey, day, Calendar.DATE)) {
            if (Objects.equals(post.getTitle(), title)) return post;
        }
        return null;
    }

    /** The current pages of the space. */
    @SuppressWarnings("unchecked")
    public List<Page> getPages(Space space, boolean currentOnly) {
        return (List<Page>) (List<?>) current(space.getKey(), Page.class);
    }

    @SuppressWarnings("unchecked")
    public List<BlogPost> getBlogPosts(Space space, boolean currentOnly) {
        return (List<BlogPost>) (List<?>) current(space.getKey(), BlogPost.class);
    }

    /** The pages of the space that have no parent, in the order of Page.getSortedChildren. */
    public List<Page> getTopLevelPages(Space space) {
        Page root = new Page();
        for (Page page : getPages(space, true)) {
            if (page.getParent() == null) root.getChildren().add(page);
        }
        return root.getSortedChildren();
    }

    /** The blog posts of the space in the period (Calendar.MONTH, DATE or YEAR) around the day, newest first. */
    public List<BlogPost> getBlogPosts(String spaceKey, Calendar day, int period) {
        List<BlogPost> posts = new ArrayList<>();
        Calendar posted = Calendar.getInstance();
        for (AbstractPage post : current(spaceKey, BlogPost.class)) {
            posted.setTime(post.getCreationDate());
            boolean same = posted.get(Calendar.YEAR) == day.get(Calendar.YEAR)
                    && (period == Calendar.YEAR || posted.get(Calendar.MONTH) == day.get(Calendar.MONTH))
                    && (period != Calendar.DATE || posted.get(Calendar.DATE) == day.get(Calendar.DATE));
            if (same) posts.add((BlogPost) post);
        }
        posts.sort(BY_DATE.reversed());
        return posts;
    }

    /** The latest blog post of the space posted at or before the date, or null. */
    public BlogPost findPreviousBlogPost(String spaceKey, Date date) {
        BlogPost found = null;
        for (AbstractPage post : current(spaceKey, BlogPost.class)) {
            if (!post.getCreationDate().after(date) && (found == null || BY_DATE.compare(post, found) > 0)) found = (BlogPost) post;
        }
        return found;
    }

    /** The blog post of the same space posted just before this one, or null. */
    public BlogPost getPreviousBlogPost(BlogPost post) {
        return neighbour(post, -1);
    }

    /** The blog post of the same space posted just after this one, or null. */
    public BlogPost getNextBlogPost(BlogPost post) {
        return neighbour(post, 1);
    }

    /**
     * Saves the content: new content gets an id (and a new page joins its parent's children). Given the
     * original (a clone taken before the changes), the original is kept as an old version and the content
     * becomes the next version.
     */
    public synchronized void saveContentEntity(ContentEntityObject object, ContentEntityObject original, SaveContext saveContext) {
        AbstractPage page = (AbstractPage) object;
        User user = AuthenticatedUserThreadLocal.get();
        String userName = user == null ? null : user.getName();
        if (page.getId() == 0) {
            page.setId(newId());
            if (page.getCreatorName() == null) page.setCreatorName(userName);
            Page parent = page instanceof Page ? ((Page) page).getParent() : null;
            if (parent != null && !parent.getChildren().contains(page)) parent.addChild((Page) page);
        }
        if (original != null) {
            original.setId(newId());
            original.setOriginalVersion(page);
            content.put(original.getId(), (AbstractPage) original);
            versions.computeIfAbsent(page.getId(), id -> new ArrayList<>()).add((AbstractPage) original);
            page.setVersion(original.getVersion() + 1);
        }
        page.setLastModificationDate(new Date());
        page.setLastModifierName(userName);
        content.put(page.getId(), page);
        if (page instanceof Page) {
            standin.HostEvents.publish(original == null ? new PageCreateEvent(this, (Page) page) : new PageUpdateEvent(this, (Page) page));
        }
    }

    /** Gives the page or blog post a new title, as a new version. */
    public void renamePage(AbstractPage page, String title) {
        ContentEntityObject original = page.clone();
        page.setTitle(title);
        saveContentEntity(page, original, null);
    }

    /** The version before this one, or null for the first. */
    public ContentEntityObject getPreviousVersion(ContentEntityObject object) {
        return getPageByVersion((AbstractPage) object, object.getVersion() - 1);
    }

    /** The version after this one, or null for the current one. */
    public ContentEntityObject getNextVersion(ContentEntityObject object) {
        return getPageByVersion((AbstractPage) object, object.getVersion() + 1);
    }

    /** The given version of the page or blog post (current or old), or null. */
    public synchronized AbstractPage getPageByVersion(AbstractPage page, int version) {
        AbstractPage current = (AbstractPage) page.getLatestVersion();
        if (current.getVersion() == version) return current;
        for (AbstractPage old : versions.getOrDefault(current.getId(), List.of())) {
            if (old.getVersion() == version) return old;
        }
        return null;
    }

    private BlogPost neighbour(BlogPost post, int direction) {
        BlogPost found = null;
        for (AbstractPage other : current(post.getSpaceKey(), BlogPost.class)) {
            if (BY_DATE.compare(other, post) * direction > 0 && (found == null || BY_DATE.compare(other, found) * direction < 0)) {
                found = (BlogPost) other;
            }
        }
        return found;
    }

    /** The current pages or blog posts of the space, in the order they were saved. */
    private synchronized List<AbstractPage> current(String spaceKey, Class<? extends AbstractPage> type) {
        List<AbstractPage> pages = new ArrayList<>();
        for (AbstractPage page : content.values()) {
            if (type.isInstance(page) && page.isLatestVersion() && spaceKey != null
                    && spaceKey.equals(page.getSpaceKey())) pages.add(page);
        }
        return pages;
    }
}
