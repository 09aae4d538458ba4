/* Stand-in for the TakePhoto library (com.jph.takephoto), which is not served: a small working replacement written from the app's callers. */
package com.jph.takephoto.model;

import java.lang.reflect.Method;

/** One intercepted TakePhoto call: the target, the method and its arguments. */
public class InvokeParam {
    private final Object target;
    private final Method method;
    private final Object[] args;

    public InvokeParam(Object target, Method method, Object[] args) {
        this.target = target;
        this.method = method;
        this.args = args;
    }

    public Object getTarget() {
        return target;
    }

    public Method getMethod() {
        return method;
    }

    public Object[] getArgs() {
        return args;
    }
}
