// Stand-in for PermissionMate (com.farimarwat.permissionmate, not served), with its builder under the short name
// PermissionMate.a_2 that the app's code calls. start() asks Android for the listed permissions not yet held
// (the activity's result registry, RequestMultiplePermissions), reports each one to the listener's a(...) and
// then the granted ones to onComplete.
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

import n6.d_2;

public class PermissionMate {
    private static final AtomicInteger KEYS = new AtomicInteger();
    private final ComponentActivity activity;
    private final List<n6.a_2> permissions;
    private final d_2 listener;

    private PermissionMate(ComponentActivity activity, List<n6.a_2> permissions, d_2 listener) {
        this.activity = activity;
        this.permissions = permissions;
        this.listener = listener;
    }

    public void start() {
        try {
            List<n6.a_2> granted = new ArrayList<>();
            List<String> ask = new ArrayList<>();
            for (n6.a_2 p : permissions) {
                if (ContextCompat.checkSelfPermission(activity, p.permission) == PackageManager.PERMISSION_GRANTED) {
                    granted.add(p);
                    if (listener != null) listener.a(p.permission, true);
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
                        for (n6.a_2 p : permissions) {
                            Boolean ok = result.get(p.permission);
                            if (ok == null) continue;
                            if (ok) granted.add(p);
                            if (listener != null) listener.a(p.permission, ok);
                        }
                        if (listener != null) listener.onComplete(granted);
                    });
            holder[0].launch(ask.toArray(new String[0]));
        } catch (RuntimeException e) {
            if (listener != null) listener.onError(String.valueOf(e.getMessage()));
        }
    }

    /** The builder (PermissionMate.Builder in the library). */
    public static class a_2 {
        private final ComponentActivity activity;
        private List<n6.a_2> permissions = new ArrayList<>();
        private d_2 listener;

        public a_2(ComponentActivity activity) { this.activity = activity; }

        public a_2 setPermissions(List<n6.a_2> permissions) {
            this.permissions = permissions;
            return this;
        }

        public a_2 setListener(d_2 listener) {
            this.listener = listener;
            return this;
        }

        public PermissionMate build() { return new PermissionMate(activity, permissions, listener); }
    }
}
