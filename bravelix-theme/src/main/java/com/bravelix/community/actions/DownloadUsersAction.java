/*
 * Exports every member of the confirmed-user group as a CSV file for a Confluence administrator to
 * download. validate adds an action error for anyone who is not an administrator. execute builds a
 * header row, then one row per member, taking names, company, location and country from the user's
 * stored properties and the time zone from their preferences. Each field goes through quote and
 * comma, and each row ends with newLine. The text is written to users.csv in the Confluence temp
 * directory, and the prepared path, tagged with a CSV content type, is exposed through
 * downloadPath.
 */
package com.bravelix.community.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.user.User;
import com.atlassian.user.search.page.Pager;
import com.bravelix.community.model.SignUp;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixFile;
import com.bravelix.core.util.BravelixString;
import com.bravelix.theme.util.ThemePress;

import java.io.File;

public class DownloadUsersAction extends ConfluenceActionSupport {
	
	protected String downloadPath;
	
	@Override
    public String execute() throws Exception {
		
		File csvFile = BravelixFile.getConfluenceTempDirectoryPath("users.csv");
		
		// All rows are built in memory and written to the file in one step after the loop.
		StringBuilder csv = new StringBuilder();
		
		quote(csv, "Username");
		comma(csv);
		quote(csv, "First Name");
		comma(csv);
		quote(csv, "Last Name");
		comma(csv);
		quote(csv, "Email");
		comma(csv);
		quote(csv, "Company");
		comma(csv);
		quote(csv, "City");
		comma(csv);
		quote(csv, "State");
		comma(csv);
		quote(csv, "Country Code");
		comma(csv);
		quote(csv, "Country Name");
		comma(csv);
		quote(csv, "Time Zone");
		newLine(csv);
		
		Pager<String> usernames = SignUp.getAllMemberUsernames();
		// The fields of each row must stay in the same order as the header columns above.
		for (String username : usernames) {
			
			User user = Confluence.getUser(username);
			
			quote(csv, username);
			comma(csv);
			quote(csv, SignUp.getUserData(user, SignUp.FIRST_NAME_KEY));
			comma(csv);
			quote(csv, SignUp.getUserData(user, SignUp.LAST_NAME_KEY));
			comma(csv);
			quote(csv, user.getEmail());
			comma(csv);
			quote(csv, SignUp.getUserData(user, SignUp.COMPANY_KEY));
			comma(csv);
			quote(csv, SignUp.getUserData(user, SignUp.CITY_KEY));
			comma(csv);
			quote(csv, SignUp.getUserData(user, SignUp.STATE_KEY));
			comma(csv);
			quote(csv, SignUp.getUserData(user, SignUp.COUNTRY_CODE_KEY));
			comma(csv);
			quote(csv, SignUp.getUserData(user, SignUp.COUNTRY_NAME_KEY));
			comma(csv);
			quote(csv, ThemePress.timeZoneCaption(
				Confluence.getUserPreferences(user).getTimeZone()));
			newLine(csv);
		}
		
		BravelixFile.write(csv.toString(), csvFile);		
		setDownloadPath(BravelixFile.prepareDownloadPath(csvFile.getPath()) +
			"?contentType=application/csv");
		BravelixFile.allowUserToDownload(csvFile);
		
        return "success";
    }
	
	/**
	 * When isSet rejects the value, an empty pair of quotes is written; for example, Ann "Jo"
	 * becomes "Ann ""Jo""".
	 */
	protected void quote(StringBuilder csv, String data) {
		// embedded quotes are doubled so the field stays intact
		csv.append('"').
			append(BravelixString.isSet(data) ? data.replace("\"", "\"\"") : "").
			append('"');
	}
	
	protected void comma(StringBuilder csv) {
		csv.append(',');
	}
	
	protected void newLine(StringBuilder csv) {
		// Rows end with the server's own line separator, so the output is CRLF on Windows and LF
		// elsewhere.
		csv.append(System.getProperty("line.separator"));
	}
	
	@Override
    public void validate() {
		super.validate();
		if (!Confluence.isConfluenceAdministrator()) {
			addActionError(getText("config.insufficient.permissions"));
		}
	}

	public String getDownloadPath() { return downloadPath; }
	public void setDownloadPath(String downloadPath) {
		this.downloadPath = downloadPath;
	}

}
