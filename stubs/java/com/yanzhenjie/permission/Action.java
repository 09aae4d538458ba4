/* Stand-in for the AndPermission library (com.yanzhenjie.permission), which is not served: a small working replacement written from the app's callers. */
package com.yanzhenjie.permission;

/** Called with the permissions that were granted or denied. */
public interface Action<T> {
    void onAction(T data);
}
