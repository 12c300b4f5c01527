/* Stand-in for Confluence: a user or group that cannot be found, stored or changed. */
package com.atlassian.user;

public class EntityException extends Exception {
    public EntityException(String message) {
        super(message);
    }
}
