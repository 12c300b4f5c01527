/* Stand-in for Confluence: a user with a name, a full name and an e-mail address. */
package com.atlassian.user.impl;

import com.atlassian.user.User;

public class DefaultUser implements User {
    private final String name;
    private String fullName;
    private String email;

    public DefaultUser(String name, String fullName, String email) {
        this.name = name;
        this.fullName = fullName;
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public String getFullName() {
        return fullName;
    }

    public String getEmail() {
        return email;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof User && name.equals(((User) other).getName());
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
