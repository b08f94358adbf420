// Stand-in for the Android-Image-Cropper library's CropImageView (not served here): only its
// Guidelines option is used; the stand-in crop screen draws no guidelines.
package com.theartofdev.edmodo.cropper;

public final class CropImageView {
    private CropImageView() {
    }

    public enum Guidelines {
        ON_TOUCH,
        ON
    }
}
