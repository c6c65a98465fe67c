// Stand-in for PermissionMate (com.farimarwat.permissionmate, not served), built by PermissionMate.Builder.
// start() asks Android for the listed permissions not yet held (the activity's result registry,
// RequestMultiplePermissions), reports each one to the listener's onPermission and then the granted ones to
// onComplete.
package com.farimarwat.permissionmate;

import android.content.pm.PackageManager;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class PermissionMate {
    private static final AtomicInteger KEYS = new AtomicInteger();
    private final ComponentActivity activity;
    private final List<PMate> permissions;
    private final PermissionMateListener listener;

    private PermissionMate(ComponentActivity activity, List<PMate> permissions, PermissionMateListener listener) {
        this.activity = activity;
        this.permissions = permissions;
        this.listener = listener;
    }

    public void start() {
        try {
            List<PMate> granted = new ArrayList<>();
            List<String> ask = new ArrayList<>();
            for (PMate p : permissions) {
                if (ContextCompat.checkSelfPermission(activity, p.permission) == PackageManager.PERMISSION_GRANTED) {
                    granted.add(p);
                    if (listener != null) listener.onPermission(p.permission, true);
                } else ask.add(p.permission);
            }
            if (ask.isEmpty()) {
                if (listener != null) listener.onComplete(granted);
                return;
            }
            final ActivityResultLauncher<String[]>[] holder = new ActivityResultLauncher[1];
            holder[0] = activity.getActivityResultRegistry().register("permissionmate_" + KEYS.incrementAndGet(),
                    new ActivityResultContracts.RequestMultiplePermissions(), (Map<String, Boolean> result) -> {
                        holder[0].unregister();
                        for (PMate p : permissions) {
                            Boolean ok = result.get(p.permission);
                            if (ok == null) continue;
                            if (ok) granted.add(p);
                            if (listener != null) listener.onPermission(p.permission, ok);
                        }
                        if (listener != null) listener.onComplete(granted);
                    });
            holder[0].launch(ask.toArray(new String[0]));
        } catch (RuntimeException e) {
            if (listener != null) listener.onError(String.valueOf(e.getMessage()));
        }
    }

    public static class Builder {
        private final ComponentActivity activity;
        private List<PMate> permissions = new ArrayList<>();
        private PermissionMateListener listener;

        public Builder(ComponentActivity activity) { this.activity = activity; }

        public Builder setPermissions(List<PMate> permissions) {
            this.permissions = permissions;
            return this;
        }

        public Builder setListener(PermissionMateListener listener) {
            this.listener = listener;
            return this;
        }

        public PermissionMate build() { return new PermissionMate(activity, permissions, listener); }
    }
}
