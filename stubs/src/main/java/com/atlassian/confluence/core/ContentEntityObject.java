/* Stand-in for Confluence: a piece of content (page, blog post, draft, attachment, space description) and one of its versions. */
package com.atlassian.confluence.core;

import com.atlassian.confluence.labels.Label;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class ContentEntityObject implements Cloneable {
    private long id;
    private String title;
    private String bodyAsString = "";
    private int version = 1;
    private Date creationDate = new Date();
    private Date lastModificationDate = creationDate;
    private String creatorName;
    private String lastModifierName;
    private String versionComment;
    private boolean deleted;
    /** For an old version: the current content it is a version of; null for the current content itself. */
    private ContentEntityObject originalVersion;
    private List<Label> labels = new ArrayList<>();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getIdAsString() {
        return String.valueOf(id);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** The body in storage format. */
    public String getBodyAsString() {
        return bodyAsString;
    }

    public void setBodyAsString(String bodyAsString) {
        this.bodyAsString = bodyAsString == null ? "" : bodyAsString;
    }

    public BodyContent getBodyContent() {
        return new BodyContent(BodyType.XHTML);
    }

    /** The body's text without its markup. */
    public String getBodyAsStringWithoutMarkup() {
        return bodyAsString.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
    }

    /** The first paragraph's text, or the start of the body's text. */
    public String getExcerpt() {
        java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("<p>(.*?)</p>", java.util.regex.Pattern.DOTALL)
                .matcher(bodyAsString);
        String text = matcher.find() ? matcher.group(1).replaceAll("<[^>]*>", "").trim() : getBodyAsStringWithoutMarkup();
        return text.length() > 255 ? text.substring(0, 255) : text;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public Date getLastModificationDate() {
        return lastModificationDate;
    }

    public void setLastModificationDate(Date lastModificationDate) {
        this.lastModificationDate = lastModificationDate;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

    public String getLastModifierName() {
        return lastModifierName;
    }

    public void setLastModifierName(String lastModifierName) {
        this.lastModifierName = lastModifierName;
    }

    /** What the change that made this version was about. */
    public void setVersionComment(String versionComment) {
        this.versionComment = versionComment;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setOriginalVersion(ContentEntityObject originalVersion) {
        this.originalVersion = originalVersion;
    }

    public boolean isLatestVersion() {
        return originalVersion == null;
    }

    public ContentEntityObject getLatestVersion() {
        return originalVersion == null ? this : originalVersion;
    }

    /** The labels, in the order they were added; the label manager adds and removes them. */
    public List<Label> getLabels() {
        return labels;
    }

    /** A copy of the content in its present state (with its own list of labels). */
    @Override
    public ContentEntityObject clone() {
        try {
            ContentEntityObject copy = (ContentEntityObject) super.clone();
            copy.labels = new ArrayList<>(labels);
            return copy;
        } catch (CloneNotSupportedException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** "page", "blogpost", "draft", "attachment" or "spacedesc". */
    public abstract String getType();

    /** The path of the content's view below the context path. */
    public abstract String getUrlPath();

    @Override
    public boolean equals(Object other) {
        return other != null && other.getClass() == getClass() && ((ContentEntityObject) other).id == id
                && ((ContentEntityObject) other).version == version;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id) * 31 + version;
    }

    @Override
    public String toString() {
        return getType() + " " + id + " '" + title + "' v" + version;
    }
}
