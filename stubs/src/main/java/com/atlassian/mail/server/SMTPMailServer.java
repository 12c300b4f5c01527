/* Stand-in for Confluence: a mail server that appends each message it sends to a file. */
package com.atlassian.mail.server;

import com.atlassian.mail.Email;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Date;

public class SMTPMailServer {
    private final File file;
    private final String defaultFrom;

    public SMTPMailServer(File file, String defaultFrom) {
        this.file = file;
        this.defaultFrom = defaultFrom;
    }

    public String getDefaultFrom() {
        return defaultFrom;
    }

    /** Appends the message (headers, a blank line, the body and a line with a dot) to the file. */
    public synchronized void send(Email email) throws IOException {
        String message = "Date: " + new Date() + "\nFrom: " + (email.getFromName() == null ? "" : email.getFromName() + " ")
                + "<" + defaultFrom + ">\nTo: " + email.getTo() + "\nSubject: " + email.getSubject() + "\nContent-Type: "
                + email.getMimeType() + "\n\n" + email.getBody() + "\n.\n";
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), message.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }
}
