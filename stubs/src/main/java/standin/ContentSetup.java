/*
 * Stand-in for Confluence: creates the content services, registers each as a component, adds the users
 * (admin/admin in confluence-administrators, user/user in confluence-users) and loads the seed content.
 */
package standin;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.core.FavouriteManager;
import com.atlassian.confluence.importexport.GateKeeper;
import com.atlassian.confluence.importexport.ImportExportManager;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.links.LinkManager;
import com.atlassian.confluence.mail.notification.NotificationManager;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.DraftManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.SpacePermission;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.history.UserContentHistory;
import com.atlassian.mail.MailFactory;
import com.atlassian.mail.server.MailServerManager;
import com.atlassian.mail.server.SMTPMailServer;
import com.atlassian.spring.container.ContainerContext;
import com.atlassian.user.GroupManager;
import com.atlassian.user.impl.DefaultUser;

import java.io.File;

/**
 * start builds the managers in dependency order, with the page manager first because the
 * attachment, space, label, link and draft managers take it, and registers each under its
 * component name. It then gives the mail factory an SMTP server built with mail/sent.txt under the
 * home folder. Next it creates both groups and users, grants the users' group four permissions
 * with the other arguments null, loads the seed content and marks setup complete. serverStarted
 * must follow the server's start so that the real base URL can be stored.
 */
public class ContentSetup {
    static final String USERS_GROUP = "confluence-users";

    static void start(File home, ContainerContext container) throws Exception {
        PageManager pageManager = new PageManager();
        AttachmentManager attachmentManager = new AttachmentManager(pageManager, home);
        SpaceManager spaceManager = new SpaceManager(pageManager, attachmentManager);
        GroupManager groupManager = new GroupManager();
        UserAccessor userAccessor = new UserAccessor(groupManager);
        SpacePermissionManager spacePermissionManager = new SpacePermissionManager(userAccessor);
        container.putComponent("pageManager", pageManager);
        container.putComponent("attachmentManager", attachmentManager);
        container.putComponent("spaceManager", spaceManager);
        container.putComponent("groupManager", groupManager);
        container.putComponent("userAccessor", userAccessor);
        container.putComponent("spacePermissionManager", spacePermissionManager);
        container.putComponent("permissionManager", new PermissionManager(spacePermissionManager, userAccessor));
        container.putComponent("labelManager", new LabelManager(pageManager, spaceManager));
        container.putComponent("linkManager", new LinkManager(pageManager, spaceManager));
        container.putComponent("contentPropertyManager", new ContentPropertyManager());
        container.putComponent("draftManager", new DraftManager(pageManager));
        container.putComponent("bandanaManager", new BandanaManager());
        container.putComponent("settingsManager", new SettingsManager());
        container.putComponent("favouriteManager", new FavouriteManager());
        container.putComponent("userContentHistory", new UserContentHistory());
        container.putComponent("notificationManager", new NotificationManager());
        container.putComponent("importExportManager", new ImportExportManager(new File(home, "temp")));
        container.putComponent("gateKeeper", new GateKeeper());
        MailServerManager mailServerManager = new MailServerManager();
        mailServerManager.setDefaultSMTPMailServer(new SMTPMailServer(new File(home, "mail/sent.txt"), "confluence@localhost"));
        MailFactory.setServerManager(mailServerManager);

        groupManager.createGroup(SpacePermissionManager.ADMINISTRATORS_GROUP);
        groupManager.createGroup(USERS_GROUP);
        userAccessor.createUser(new DefaultUser("admin", "Administrator", "admin@localhost"), "admin");
        userAccessor.addMembership(SpacePermissionManager.ADMINISTRATORS_GROUP, "admin");
        userAccessor.addMembership(USERS_GROUP, "admin");
        userAccessor.createUser(new DefaultUser("user", "Ordinary User", "user@localhost"), "user");
        userAccessor.addMembership(USERS_GROUP, "user");
        for (String type : new String[] { SpacePermission.CREATE_SHAREDSPACE_PERMISSION, SpacePermission.CREATE_PERSONAL_SPACE_PERMISSION,
                SpacePermission.UPDATE_USER_STATUS_PERMISSION, SpacePermission.BROWSE_USERS_PERMISSION }) {
            spacePermissionManager.savePermission(type, null, USERS_GROUP, null);
        }

        Seed.load(container);
        ((BootstrapManager) container.getComponent("bootstrapManager")).setSetupComplete(true);
    }

    /** The site's address is known once the server listens. */
    static void serverStarted(ContainerContext container, String baseUrl) {
        ((SettingsManager) container.getComponent("settingsManager")).getGlobalSettings().setBaseUrl(baseUrl);
    }
}
