package com.bravelix.core.exceptions;

/**
 * A page title that the space already has.
 */
public class DuplicatePageTitleException extends Exception {

	public DuplicatePageTitleException(String message) {
		super(message);
	}
}
