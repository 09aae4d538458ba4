/* Stand-in for the AndPermission library (com.yanzhenjie.permission), which is not served: a small working replacement written from the app's callers. */
package com.yanzhenjie.permission;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * AndPermission.with(ctx).runtime().permission(...).onGranted(a).onDenied(b).start(): calls a when
 * every permission is held; otherwise asks the user (through a headless fragment of the activity)
 * and then calls a, or b with the refused ones.
 */
public class AndPermission {
    private final Context context;

    private AndPermission(Context context) {
        this.context = context;
    }

    public static AndPermission with(Context context) {
        return new AndPermission(context);
    }

    public Request runtime() {
        return new Request(context);
    }

    public static class Request {
        private final Context context;
        private String[] permissions = new String[0];
        private Action<List<String>> granted;
        private Action<List<String>> denied;

        Request(Context context) {
            this.context = context;
        }

        public Request permission(String... permissions) {
            this.permissions = permissions;
            return this;
        }

        public Request onGranted(Action<List<String>> granted) {
            this.granted = granted;
            return this;
        }

        public Request onDenied(Action<List<String>> denied) {
            this.denied = denied;
            return this;
        }

        public void start() {
            List<String> missing = new ArrayList<String>();
            for (String p : permissions) {
                if (context.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(p);
                }
            }
            if (missing.isEmpty()) {
                deliver(new ArrayList<String>());
            } else if (context instanceof Activity) {
                RequestFragment fragment = new RequestFragment();
                fragment.request = this;
                fragment.missing = missing.toArray(new String[0]);
                ((Activity) context).getFragmentManager().beginTransaction().add(fragment, "AndPermission").commitAllowingStateLoss();
            } else {
                // With a Context that is not an Activity, any missing permissions go straight to
                // onDenied and the user is never asked. The AndPermission library instead asks
                // through an activity of its own, so it can ask from any Context.
                deliver(missing);
            }
        }

        void deliver(List<String> refused) {
            if (refused.isEmpty()) {
                if (granted != null) {
                    granted.onAction(Arrays.asList(permissions));
                }
            } else if (denied != null) {
                denied.onAction(refused);
            }
        }
    }

    /** Headless fragment that asks for the missing permissions and reports the answer. */
    public static class RequestFragment extends Fragment {
        Request request;
        String[] missing;

        @Override
        public void onStart() {
            super.onStart();
            if (missing != null) {
                requestPermissions(missing, 1);
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            List<String> refused = new ArrayList<String>();
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    refused.add(permissions[i]);
                }
            }
            missing = null;
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            request.deliver(refused);
        }
    }
}
