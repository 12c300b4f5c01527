package com.bravelix;

import standin.Host;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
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

	/** GETs the path below the context path; returns the status code and the body. */
	public static String[] get(String path) throws Exception {
		return get(path, null);
	}

	/** GETs the path signed in with the credentials ("name:password", e.g. "user:user"); null for anonymous. */
	public static String[] get(String path, String credentials) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + host().getPort() + "/confluence" + path)
				.openConnection();
		if (credentials != null) {
			connection.setRequestProperty("Authorization",
					"Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		}
		int status = connection.getResponseCode();
		InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
		String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		return new String[] { String.valueOf(status), body };
	}

	/** POSTs the fields (name, value, name, value, ...) as multipart/form-data; returns the status code and the body. */
	public static String[] post(String path, String... fields) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + host().getPort() + "/confluence" + path)
				.openConnection();
		String boundary = "----standin-test";
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < fields.length; i += 2) {
			form.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(fields[i])
					.append("\"\r\n\r\n").append(fields[i + 1]).append("\r\n");
		}
		form.append("--").append(boundary).append("--\r\n");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		connection.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
		int status = connection.getResponseCode();
		InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
		String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		return new String[] { String.valueOf(status), body };
	}
}
