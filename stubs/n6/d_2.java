// Stand-in for PermissionMate's listener (com.farimarwat.permissionmate, not served), under the short name n6.d_2
// that the app's code calls: a(...) reports one permission's result, onComplete the granted ones.
package n6;

import java.util.List;

public interface d_2 {
    void onComplete(List<a_2> permissionsgranted);

    void onError(String error);

    void a(String permission, boolean granted);
}
