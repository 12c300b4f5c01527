package com.bravelix.core.confluence;

import com.atlassian.mail.MailFactory;
import com.atlassian.mail.server.SMTPMailServer;
import com.bravelix.core.util.BravelixString;

import java.io.IOException;

/**
 * A mail message sent through Confluence's default mail server, from that server's address.
 * When a From address is required, a server without one cannot send it.
 */
public class Email {
	protected String to;
	protected String subject;
	protected String body;
	protected String fromName;
	protected boolean fromRequired = true;
	protected boolean html;

	public void setTo(String to) {
		this.to = to;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public void setFromName(String fromName) {
		this.fromName = fromName;
	}

	public void setFromRequired(boolean fromRequired) {
		this.fromRequired = fromRequired;
	}

	/** Sends the body as HTML rather than plain text. */
	public void setHtml(boolean html) {
		this.html = html;
	}

	public void send() throws IOException {
		SMTPMailServer server = MailFactory.getServerManager() == null ? null : MailFactory.getServerManager().getDefaultSMTPMailServer();
		if (server == null) {
			throw new IOException("No mail server is set up.");
		}
		if (fromRequired && !BravelixString.isSet(server.getDefaultFrom())) {
			throw new IOException("The mail server has no From address.");
		}
		com.atlassian.mail.Email email = new com.atlassian.mail.Email(to);
		email.setSubject(subject);
		email.setBody(body);
		email.setFromName(fromName);
		email.setMimeType(html ? "text/html" : "text/plain");
		server.send(email);
	}
}
