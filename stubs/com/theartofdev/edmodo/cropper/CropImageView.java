/*
 * Stand-in for the image cropper library (Android-Image-Cropper), which no registry here serves:
 * only what the editor calls.
 */
package com.theartofdev.edmodo.cropper;

/**
 * Unlike the library's class, this one is no view.
 */
public class CropImageView {

    public enum Guidelines {
        OFF, ON_TOUCH, ON
    }
}
