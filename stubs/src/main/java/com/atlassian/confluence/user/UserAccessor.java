/* Stand-in for Confluence: the users, their passwords, groups and property sets, in memory. */
package com.atlassian.confluence.user;

import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.atlassian.user.User;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.module.propertyset.memory.MemoryPropertySet;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Confluence's UserAccessor is an interface; this stub is a concrete class that keeps users,
 * passwords and property sets in its own maps and hands group questions to the GroupManager it is
 * given.
 */
public class UserAccessor {
    private final GroupManager groupManager;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, PropertySet> propertySets = new HashMap<>();

    public UserAccessor(GroupManager groupManager) {
        this.groupManager = groupManager;
    }

    /** The user of that name, or null. */
    public synchronized User getUser(String name) {
        return name == null ? null : users.get(name);
    }

    /** Adds the user with the password; fails when the name is blank or taken. */
    public synchronized User createUser(User user, String password) throws EntityException {
        if (user.getName() == null || user.getName().isBlank() || users.containsKey(user.getName())) {
            throw new EntityException("Cannot create user " + user.getName());
        }
        users.put(user.getName(), user);
        passwords.put(user.getName(), password);
        return user;
    }

    public synchronized void alterPassword(User user, String password) throws EntityException {
        if (getUser(user.getName()) == null) throw new EntityException("No such user: " + user.getName());
        passwords.put(user.getName(), password);
    }

    public synchronized boolean authenticate(String name, String password) {
        return users.containsKey(name) && passwords.get(name) != null && passwords.get(name).equals(password);
    }

    public Group getGroup(String name) {
        return groupManager.getGroup(name);
    }

    public void addMembership(String groupName, String userName) throws EntityException {
        groupManager.addMembership(groupManager.getGroup(groupName), existing(userName));
    }

    public void removeMembership(String groupName, String userName) throws EntityException {
        groupManager.removeMembership(groupManager.getGroup(groupName), existing(userName));
    }

    public boolean hasMembership(String groupName, String userName) {
        return groupManager.hasMembership(groupManager.getGroup(groupName), getUser(userName));
    }

    public List<String> getGroupNames(User user) {
        return groupManager.getGroupNames(user);
    }

    /** The user's own properties; null for anonymous. */
    public synchronized PropertySet getPropertySet(User user) {
        if (user == null) return null;
        return propertySets.computeIfAbsent(user.getName(), name -> {
            MemoryPropertySet propertySet = new MemoryPropertySet();
            propertySet.init(new HashMap<>(), new HashMap<>());
            return propertySet;
        });
    }

    public ConfluenceUserPreferences getConfluenceUserPreferences(User user) {
        return new ConfluenceUserPreferences(getPropertySet(user));
    }

    private User existing(String name) throws EntityException {
        User user = getUser(name);
        if (user == null) throw new EntityException("No such user: " + name);
        return user;
    }
}
