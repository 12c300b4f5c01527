package com.bravelix;

import standin.Host;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** The stand-in host with the plug-in, started once for all tests under the context path /confluence. */
public class TestHost {
	private static Host host;

	public static synchronized Host host() throws Exception {
		if (host == null) {
			File home = new File("target/test-home");
			com.bravelix.core.util.BravelixFile.removeFile(home);
			host = Host.start(0, home, "/confluence");
		}
		return host;
	}

	/** A macro in storage format with its parameters (storage format) and, unless null, its rich text body. */
	public static String macro(String name, String parameters, String body) {
		return "<ac:structured-macro ac:name=\"" + name + "\" ac:schema-version=\"1\">" + parameters
				+ (body == null ? "" : "<ac:rich-text-body>" + body + "</ac:rich-text-body>") + "</ac:structured-macro>";
	}

	public static String parameter(String name, String value) {
		return "<ac:parameter ac:name=\"" + name + "\">" + value + "</ac:parameter>";
	}

	/** The error box the page view shows in place of a macro that fails with the message. */
	public static String error(String name, String message) {
		return "<div class=\"error\"><span class=\"error\">Error rendering macro '" + name + "': " + message + "</span></div>";
	}

	/** GETs the path below the context path; returns the status code and the body. */
	public static String[] get(String path) throws Exception {
		return get(path, null);
	}

	/** GETs the path signed in with the credentials ("name:password", e.g. "user:user"); null for anonymous. */
	public static String[] get(String path, String credentials) throws Exception {
		return get(path, credentials, null, null);
	}

	/** GETs the path as get(path, credentials) does, with the request header unless it is null. */
	public static String[] get(String path, String credentials, String header, String value) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + host().getPort() + "/confluence" + path)
				.openConnection();
		if (header != null) {
			connection.setRequestProperty(header, value);
		}
		if (credentials != null) {
			connection.setRequestProperty("Authorization",
					"Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		}
		int status = connection.getResponseCode();
		InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
		String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		return new String[] { String.valueOf(status), body };
	}

	/**
	 * POSTs the fields (name, value, name, value, ...) as multipart/form-data signed in with the credentials (null for anonymous), with the
	 * file's bytes as the field "file" named fileName when fileName is set; returns the status code and the body.
	 */
	public static String[] post(String path, String credentials, String fileName, byte[] file, String... fields) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + host().getPort() + "/confluence" + path)
				.openConnection();
		String boundary = "----standin-test";
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < fields.length; i += 2) {
			form.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(fields[i])
					.append("\"\r\n\r\n").append(fields[i + 1]).append("\r\n");
		}
		if (fileName != null) {
			form.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"file\"; filename=\"").append(fileName)
					.append("\"\r\nContent-Type: application/octet-stream\r\n\r\n");
		}
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		if (credentials != null) {
			connection.setRequestProperty("Authorization",
					"Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		}
		OutputStream out = connection.getOutputStream();
		out.write(form.toString().getBytes(StandardCharsets.UTF_8));
		if (fileName != null) {
			out.write(file);
			out.write("\r\n".getBytes(StandardCharsets.UTF_8));
		}
		out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		int status = connection.getResponseCode();
		InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
		String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		return new String[] { String.valueOf(status), body };
	}
}
