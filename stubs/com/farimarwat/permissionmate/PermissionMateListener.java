// Stand-in for PermissionMate's listener (com.farimarwat.permissionmate, not served): onPermission reports one
// permission's result, onComplete the granted ones.
package com.farimarwat.permissionmate;

import java.util.List;

public interface PermissionMateListener {
    void onComplete(List<PMate> permissionsgranted);

    void onError(String error);

    void onPermission(String permission, boolean granted);
}
