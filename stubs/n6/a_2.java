// Stand-in for PermissionMate's permission entry (com.farimarwat.permissionmate, not served), under the short
// name n6.a_2 that the app's code calls: a permission and the message shown for it.
package n6;

public class a_2 {
    public final String permission;
    public final String message;

    public a_2(String permission, String message) {
        this.permission = permission;
        this.message = message;
    }
}
