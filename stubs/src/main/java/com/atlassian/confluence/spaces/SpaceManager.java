/* Stand-in for Confluence: finds and stores spaces, in memory. A personal space's key is "~" and the user's name. */
package com.atlassian.confluence.spaces;

import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.user.User;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SpaceManager {
    private final PageManager pageManager;
    private final AttachmentManager attachmentManager;
    private final Map<String, Space> spaces = new LinkedHashMap<>();

    public SpaceManager(PageManager pageManager, AttachmentManager attachmentManager) {
        this.pageManager = pageManager;
        this.attachmentManager = attachmentManager;
    }

    /** The space with that key, or null. */
    public synchronized Space getSpace(String spaceKey) {
        return spaceKey == null ? null : spaces.get(spaceKey);
    }

    /** Every space, in the order they were created. */
    public synchronized List<Space> getAllSpaces() {
        return new ArrayList<>(spaces.values());
    }

    public Space getPersonalSpace(User user) {
        return user == null ? null : getSpace("~" + user.getName());
    }

    /** Creates a space with its description; no home page yet. */
    public synchronized Space createSpace(String key, String name, String description, User creator) {
        if (spaces.containsKey(key)) throw new IllegalArgumentException("A space with key " + key + " exists");
        Space space = new Space(key);
        space.setName(name);
        space.setPersonal(key.startsWith("~"));
        SpaceDescription spaceDescription = new SpaceDescription();
        spaceDescription.setId(pageManager.newId());
        spaceDescription.setSpace(space);
        spaceDescription.setTitle(name);
        spaceDescription.setBodyAsString(description);
        spaceDescription.setCreatorName(creator == null ? null : creator.getName());
        space.setDescription(spaceDescription);
        spaces.put(key, space);
        standin.HostEvents.publish(new com.atlassian.confluence.event.events.space.SpaceCreateEvent(this));
        return space;
    }

    /** A space's own logo is the first file attached to its description; otherwise it shows the site's default logo. */
    public SpaceLogo getLogoForSpace(String spaceKey) {
        Space space = getSpace(spaceKey);
        List<Attachment> files = space == null ? List.of() : attachmentManager.getLatestVersionsOfAttachments(space.getDescription());
        return files.isEmpty() ? new SpaceLogo(SpaceLogo.DEFAULT_LOGO_PATH, false) : new SpaceLogo(files.get(0).getDownloadPath(), true);
    }
}
