package com.example.myapp.UserInterface.UserProfile.PhotoGallery;

/**
 * Shape of the crop region: OVAL for avatars (circle mask), RECTANGLE for gallery images.
 */
public enum CropIndicator {
    OVAL,
    RECTANGLE
}
