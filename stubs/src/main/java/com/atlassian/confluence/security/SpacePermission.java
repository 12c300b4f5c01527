/* Stand-in for Confluence: the names of the space permissions and of the global permissions. */
package com.atlassian.confluence.security;

import java.util.List;

public final class SpacePermission {
    public static final String VIEWSPACE_PERMISSION = "VIEWSPACE";
    public static final String CREATEEDIT_PAGE_PERMISSION = "EDITSPACE";
    public static final String EDITBLOG_PERMISSION = "EDITBLOG";
    public static final String COMMENT_PERMISSION = "COMMENT";
    public static final String CREATE_ATTACHMENT_PERMISSION = "CREATEATTACHMENT";
    public static final String REMOVE_PAGE_PERMISSION = "REMOVEPAGE";
    public static final String REMOVE_BLOG_PERMISSION = "REMOVEBLOG";
    public static final String REMOVE_ATTACHMENT_PERMISSION = "REMOVEATTACHMENT";
    public static final String EXPORT_SPACE_PERMISSION = "EXPORTSPACE";
    public static final String SET_PAGE_PERMISSIONS_PERMISSION = "SETPAGEPERMISSIONS";
    public static final String ADMINISTER_SPACE_PERMISSION = "SETSPACEPERMISSIONS";

    /** Global permissions (no space). */
    public static final String CREATE_SHAREDSPACE_PERMISSION = "CREATESPACE";
    public static final String CREATE_PERSONAL_SPACE_PERMISSION = "PERSONALSPACE";
    public static final String UPDATE_USER_STATUS_PERMISSION = "UPDATEUSERSTATUS";
    public static final String BROWSE_USERS_PERMISSION = "VIEWUSERPROFILES";

    public static final List<String> GENERIC_SPACE_PERMISSIONS = List.of(VIEWSPACE_PERMISSION, CREATEEDIT_PAGE_PERMISSION,
            EDITBLOG_PERMISSION, COMMENT_PERMISSION, CREATE_ATTACHMENT_PERMISSION, REMOVE_PAGE_PERMISSION,
            REMOVE_BLOG_PERMISSION, REMOVE_ATTACHMENT_PERMISSION, EXPORT_SPACE_PERMISSION,
            SET_PAGE_PERMISSIONS_PERMISSION, ADMINISTER_SPACE_PERMISSION);

    /**
     * Unlike Confluence, where each SpacePermission object is a grant of a type in a space to a
     * group or user, this stub has no instances.
     */
    private SpacePermission() {
    }
}
