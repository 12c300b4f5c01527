/* Stand-in for Confluence: where the mail servers are found; the host sets the server manager at start. */
package com.atlassian.mail;

import com.atlassian.mail.server.MailServerManager;

public class MailFactory {
    private static MailServerManager serverManager;

    public static MailServerManager getServerManager() {
        return serverManager;
    }

    public static void setServerManager(MailServerManager manager) {
        serverManager = manager;
    }
}
