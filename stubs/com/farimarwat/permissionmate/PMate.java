// Stand-in for PermissionMate's permission entry (com.farimarwat.permissionmate, not served): a permission and
// the message shown for it.
package com.farimarwat.permissionmate;

public class PMate {
    public final String permission;
    public final String message;

    public PMate(String permission, String message) {
        this.permission = permission;
        this.message = message;
    }
}
