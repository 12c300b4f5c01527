/*
 * Sends the plug-in's messages to the java.util.logging logger named "com.bravelix", at info,
 * warning or severe level.
 */
package com.bravelix.core.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The plug-in's log.
 */
public class BravelixLog {
	protected static final Logger logger = Logger.getLogger("com.bravelix");

	public static void log(String message) {
		logger.info(message);
	}

	public static void logWarning(String message) {
		logger.warning(message);
	}

	public static void logError(String message) {
		logger.severe(message);
	}

	/**
	 * The Throwable goes into the log record, so handlers can write its stack trace next to the
	 * message.
	 */
	public static void logError(String message, Throwable ex) {
		logger.log(Level.SEVERE, message, ex);
	}
}
