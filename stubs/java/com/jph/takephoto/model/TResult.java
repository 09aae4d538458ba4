/* Stand-in for the TakePhoto library (com.jph.takephoto), which is not served: a small working replacement written from the app's callers. */
package com.jph.takephoto.model;

/** The result handed to TakeResultListener. */
public class TResult {
    private final TImage image;

    public TResult(TImage image) {
        this.image = image;
    }

    public TImage getImage() {
        return image;
    }
}
