/*
 * Stand-in for Confluence: the files attached to content. The records are kept in memory, the bytes of each
 * version in <home>/attachments/<attachment id>/<version>. An old version's getLatestVersion() is the current one.
 */
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AttachmentManager {
    private final PageManager pageManager;
    private final File folder;
    /** Content id to the current versions of its attachments, in the order they were added. */
    private final Map<Long, List<Attachment>> attachments = new HashMap<>();
    /** Current attachment id to its old versions, oldest first. */
    private final Map<Long, List<Attachment>> versions = new HashMap<>();

    public AttachmentManager(PageManager pageManager, File home) {
        this.pageManager = pageManager;
        this.folder = new File(home, "attachments");
    }

    /** The current version of each file attached to the content (or to the current version of it). */
    public synchronized List<Attachment> getLatestVersionsOfAttachments(ContentEntityObject content) {
        return new ArrayList<>(attachments.getOrDefault(content.getLatestVersion().getId(), List.of()));
    }

    /** The current version of the file of that name attached to the content, or null. */
    public Attachment getAttachment(ContentEntityObject content, String fileName) {
        for (Attachment attachment : getLatestVersionsOfAttachments(content)) {
            if (attachment.getFileName().equals(fileName)) return attachment;
        }
        return null;
    }

    /** Every version of the attachment, newest first. */
    public synchronized List<Attachment> getAllVersions(Attachment attachment) {
        Attachment current = (Attachment) attachment.getLatestVersion();
        List<Attachment> all = new ArrayList<>(versions.getOrDefault(current.getId(), List.of()));
        all.add(current);
        java.util.Collections.reverse(all);
        return all;
    }

    /**
     * Saves the attachment with the data as its bytes. A new attachment (id 0) is added to its content; given
     * the previous version (a clone taken before the changes), that is kept as an old version.
     */
    public synchronized void saveAttachment(Attachment attachment, Attachment previousVersion, InputStream data) throws IOException {
        if (attachment.getId() == 0) {
            attachment.setId(pageManager.newId());
            attachments.computeIfAbsent(attachment.getContent().getLatestVersion().getId(), id -> new ArrayList<>()).add(attachment);
        }
        if (previousVersion != null) {
            previousVersion.setId(pageManager.newId());
            previousVersion.setOriginalVersion(attachment);
            versions.computeIfAbsent(attachment.getId(), id -> new ArrayList<>()).add(previousVersion);
            attachment.setVersion(previousVersion.getVersion() + 1);
        }
        attachment.setLastModificationDate(new Date());
        File file = dataFile(attachment);
        file.getParentFile().mkdirs();
        try (InputStream in = data) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** The bytes of this version of the attachment. */
    public InputStream getAttachmentData(Attachment attachment) {
        try {
            return Files.newInputStream(dataFile(attachment).toPath());
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /** Attaches a copy of each file of the source to the target. */
    public void copyAttachments(ContentEntityObject source, ContentEntityObject target) throws IOException {
        for (Attachment attachment : getLatestVersionsOfAttachments(source)) {
            Attachment copy = new Attachment();
            copy.setFileName(attachment.getFileName());
            copy.setContentType(attachment.getContentType());
            copy.setContent(target);
            saveAttachment(copy, null, getAttachmentData(attachment));
        }
    }

    private File dataFile(Attachment attachment) {
        return new File(new File(folder, attachment.getLatestVersion().getIdAsString()), String.valueOf(attachment.getVersion()));
    }
}
