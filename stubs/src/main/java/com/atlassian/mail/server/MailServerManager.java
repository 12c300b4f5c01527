/* Stand-in for Confluence: the configured mail servers; there is one default SMTP server or none. */
package com.atlassian.mail.server;

public class MailServerManager {
    private SMTPMailServer defaultSMTPMailServer;

    public SMTPMailServer getDefaultSMTPMailServer() {
        return defaultSMTPMailServer;
    }

    public void setDefaultSMTPMailServer(SMTPMailServer defaultSMTPMailServer) {
        this.defaultSMTPMailServer = defaultSMTPMailServer;
    }

    public boolean isDefaultSMTPMailServerDefined() {
        return defaultSMTPMailServer != null;
    }
}
