/* Stand-in for Confluence: the groups and their members (by username), in memory. */
package com.atlassian.user;

import com.atlassian.user.impl.DefaultGroup;
import com.atlassian.user.search.page.Pager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GroupManager {
    private final Map<String, Set<String>> members = new LinkedHashMap<>();

    /** The group of that name, or null. */
    public synchronized Group getGroup(String name) {
        return name != null && members.containsKey(name) ? new DefaultGroup(name) : null;
    }

    public synchronized Group createGroup(String name) {
        members.putIfAbsent(name, new LinkedHashSet<>());
        return new DefaultGroup(name);
    }

    public synchronized void addMembership(Group group, User user) throws EntityException {
        membersOf(group).add(user.getName());
    }

    public synchronized void removeMembership(Group group, User user) throws EntityException {
        membersOf(group).remove(user.getName());
    }

    public synchronized boolean hasMembership(Group group, User user) {
        Set<String> names = group == null || user == null ? null : members.get(group.getName());
        return names != null && names.contains(user.getName());
    }

    /** The names of the groups the user is a member of. */
    public synchronized List<String> getGroupNames(User user) {
        List<String> names = new ArrayList<>();
        for (Map.Entry<String, Set<String>> entry : members.entrySet()) {
            if (user != null && entry.getValue().contains(user.getName())) names.add(entry.getKey());
        }
        return names;
    }

    public synchronized Pager<String> getMemberNames(Group group) throws EntityException {
        List<String> names = new ArrayList<>(membersOf(group));
        return names::iterator;
    }

    private Set<String> membersOf(Group group) throws EntityException {
        Set<String> names = group == null ? null : members.get(group.getName());
        if (names == null) throw new EntityException("No such group: " + group);
        return names;
    }
}
