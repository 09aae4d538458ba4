/* Stand-in for the TakePhoto library (com.jph.takephoto), which is not served: a small working replacement written from the app's callers. */
package com.jph.takephoto.model;

/** A taken picture: its local file path. */
public class TImage {
    private final String originalPath;

    public TImage(String originalPath) {
        this.originalPath = originalPath;
    }

    public String getOriginalPath() {
        return originalPath;
    }
}
