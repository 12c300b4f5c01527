/*
 * Handles self-registration. A new user is created in the unconfirmed group with a generated
 * password, given a generated registration token stored as a user property, and sent an HTML
 * confirmation email whose link carries the username and that token. activate then moves the user
 * into the confirmed members group, out of the unconfirmed one, and sets the chosen password.
 * Profile fields such as names, company and location are kept as string user properties under keys
 * that share one prefix, and are read and written through getUserData and setUserData.
 */
package com.bravelix.community.model;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.mail.MailFactory;
import com.atlassian.mail.server.SMTPMailServer;
import com.atlassian.user.EntityException;
import com.atlassian.user.User;
import com.atlassian.user.search.page.Pager;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.confluence.Email;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.theme.util.ThemePress;

import java.util.HashMap;
import java.util.Map;

import org.apache.velocity.VelocityContext;

public class SignUp {
	
	public static final String UNCONFIRMED_USER_GROUP = "unconfirmed-users";
	public static final String CONFIRMED_USER_GROUP = "aug-members";
	
	public static final String USER_REGISTRATION_TOKEN =
		"com.zenfoundation.user.registration.token";
	
	public static final String UTILITY_SPACE_KEY = "AUGutility";
	public static final String REGISTRATION_EMAIL_PAGE_TITLE =
		"Registration Confirmation Email";
	
	public static final String USER_DATA_KEY = "com.zenfoundation.user.";
	
	public static final String FIRST_NAME_KEY = USER_DATA_KEY + "first.name";
	public static final String LAST_NAME_KEY = USER_DATA_KEY + "last.name";
	public static final String COMPANY_KEY = USER_DATA_KEY + "company";
	public static final String CITY_KEY = USER_DATA_KEY + "city";
	public static final String STATE_KEY = USER_DATA_KEY + "state";
	public static final String COUNTRY_CODE_KEY =
		USER_DATA_KEY + "country.code";
	public static final String COUNTRY_NAME_KEY =
		USER_DATA_KEY + "country.name";
	
	/**
	 * The group changes come before the password, so if either throws EntityException, the later
	 * steps do not run.
	 */
	public static void activate(User user, String password)
		throws EntityException {
		
		Confluence.addUserToGroup(user, CONFIRMED_USER_GROUP);
		Confluence.removeUserFromGroup(user, UNCONFIRMED_USER_GROUP);
		Confluence.setPassword(user, password);
	}
	
	public static void addRegistrationToken(User user) {
		setUserData(user, USER_REGISTRATION_TOKEN, Confluence.generateToken());
	}
	
	/**
	 * Only names in the confirmed group are listed, so pending registrations are left out.
	 */
	public static Pager<String> getAllMemberUsernames()
		throws EntityException {
		
		return Confluence.getGroupManager().getMemberNames(
			Confluence.getGroup(CONFIRMED_USER_GROUP));
	}
	
	/**
	 * A null user yields null instead of a property lookup.
	 */
	public static String getRegistrationToken(User user) {
		return user == null ? null :
			getUserData(user, USER_REGISTRATION_TOKEN);
	}
	
	public static String getUserData(User user, String field) {
		return Confluence.getUserAccessor().getPropertySet(user).getString(field);
	}
	
	public static boolean isUnconfirmedUser(User user) {
		return Confluence.isGroupMember(user, UNCONFIRMED_USER_GROUP);
	}
		
	/**
	 * Returns null when createUser returns null, and in that case no token is stored and no email
	 * is sent. The generated password is not returned, so the account gets a known password only
	 * through activate.
	 */
	public static User registerNewUser(
		String username, String fullName, String email) {
		
		User user = Confluence.createUser(
			username, fullName, email,
			Confluence.generateToken(),
			new String[] { UNCONFIRMED_USER_GROUP });
		
		if (user == null) {
			return null;
		}

		// The token must be stored before sendEmail, because the confirmation link reads it back
		// through getRegistrationToken.
		addRegistrationToken(user);
		sendEmail(user, "Atlassian account confirmation");
		return user;
	}
	
	/**
	 * Any exception is logged and swallowed, so callers cannot tell whether the email was sent.
	 */
	public static void sendEmail(User user, String subject) {
		try {
			// Format email
			Map velocityContext = new HashMap();
			velocityContext.putAll(MacroUtils.defaultVelocityContext());
			velocityContext.put("user", user);
			// For a user named ann, the link ends with confirm.action?u=ann&t= followed by the
			// stored token. Only the username is URL-encoded.
			velocityContext.put("url",
				Confluence.getBaseUrl() +
				"/zen/users/confirm.action?u=" +
				GeneralUtil.urlEncode(user.getName()) +
				"&t=" + SignUp.getRegistrationToken(user));

			Page template =
				Confluence.getPage(
					SignUp.UTILITY_SPACE_KEY,
					SignUp.REGISTRATION_EMAIL_PAGE_TITLE);

			// The template page body is first run through Velocity with the user and url, and the
			// result is then rendered as storage format against the template page.
			String emailStorageFormat = VelocityUtils.getRenderedContent(
				ThemePress.getBodyAsString(template),
				new VelocityContext(velocityContext));

			String body = Confluence.render(emailStorageFormat, template);

			SMTPMailServer defaultMailServer =
				MailFactory.getServerManager().getDefaultSMTPMailServer();

			// Send email	
			Email email = new Email();
			email.setSubject(subject);
			email.setTo(user.getEmail());
			email.setFromRequired(false);
			// The sender name is set to the default mail server's default from address.
			email.setFromName(defaultMailServer.getDefaultFrom());
			email.setBody(body);
			email.setHtml(true);
			email.send();
		}
		catch (Exception ex) {
			BravelixLog.logError("Failed to send registration confirmation email.", ex);
		}	
	}
	
	public static void setUserData(User user, String field, String value) {
		Confluence.getUserAccessor().getPropertySet(user).setString(
			field, value);
	}

}
