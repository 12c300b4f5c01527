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
}
