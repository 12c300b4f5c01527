/*
 * Maps paths such as 'attachment/SPACE/Title/file.png' to the standard attachment download path,
 * which is built from the page id. handles accepts a path only when it has exactly four segments
 * and both the named page and the attachment exist. getPath parses the string again and looks the
 * page up a second time.
 */
package com.bravelix.theme.servlet;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.servlet.simpledisplay.ConvertedPath;
import com.atlassian.confluence.servlet.simpledisplay.PathConverter;
import com.atlassian.confluence.util.GeneralUtil;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.log.BravelixLog;

import java.util.StringTokenizer;

public class PageAttachmentPathConverter implements PathConverter {
	protected static final String PATH_PREFIX = "attachment/";
	protected static final String NEW_PATH = "/download/attachments/";

	protected class PathBits {
		protected String spaceKey;
		protected String pageTitle;
		protected String attachmentName;

		public PathBits(String path) {
			// The first token is the 'attachment' prefix and is skipped. A parsing error is
			// logged, and any field not yet set stays null.
			try {
				StringTokenizer st = new StringTokenizer(path, "/");
				st.nextToken();
				setSpaceKey(st.nextToken());
				setPageTitle(st.nextToken());
				setAttachmentName(st.nextToken());
			} catch (Exception ex) {
				BravelixLog.logError("Failed to parse attachment path.", ex);
			}
		}

		public String getSpaceKey() {
			return spaceKey;
		}

		public void setSpaceKey(String spaceKey) {
			this.spaceKey = spaceKey;
		}

		public String getPageTitle() {
			return pageTitle;
		}

		public void setPageTitle(String pageTitle) {
			// The title is URL-decoded first and the named escapes are restored afterwards, so
			// 'A&forwardslash;B' becomes 'A/B'.
			pageTitle = GeneralUtil.urlDecode(pageTitle);
			/*
			 * Restore forward and backward slashes that were escaped in the
			 * path.
			 */
			pageTitle = pageTitle.replaceAll("&forwardslash;", "/");
			// In a replaceAll replacement, '\\\\' in source is an escaped backslash, so a single
			// backslash is inserted.
			pageTitle = pageTitle.replaceAll("&backwardslash;", "\\\\");
			this.pageTitle = pageTitle;
		}

		public String getAttachmentName() {
			return attachmentName;
		}

		public void setAttachmentName(String attachmentName) {
			this.attachmentName = GeneralUtil.urlDecode(attachmentName);
		}
	}

	public boolean handles(String pathString) {
		if (!pathString.startsWith(PATH_PREFIX)){
			return false;
		}
		
		StringTokenizer st = new StringTokenizer(pathString, "/");
		// The four segments are the prefix, the space, the title and the file name. A title
		// holding a raw '/' adds a segment and is rejected.
		if (st.countTokens() != 4){
			return false;
		}
		
		PathBits path = new PathBits(pathString);
		Page page = Confluence.getPage(path.getSpaceKey(), path.getPageTitle());
		return (page != null && Confluence.getAttachment(page, path.getAttachmentName()) != null);
	}

	public ConvertedPath getPath(String pathString) {
		PathBits path = new PathBits(pathString);
		// The page is not null-checked here, so this relies on handles having already confirmed
		// that it exists.
		Page page = Confluence.getPage(path.getSpaceKey(), path.getPageTitle());
		return new ConvertedPath(NEW_PATH + page.getIdAsString() + "/"
				+ path.getAttachmentName());
	}
}
