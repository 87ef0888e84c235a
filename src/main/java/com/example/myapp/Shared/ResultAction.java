package com.example.myapp.Shared;

/**
 * Request codes of the picture pickers: the ordinal is the code passed to startActivityForResult,
 * so the order of the constants must not change (gallery 0, camera 1).
 */
public enum ResultAction {
    UserProfileTakePictureFromGallery,
    UserProfileTakePictureFromCamera;

    /**
     * Null for a code that is no ResultAction.
     */
    public static ResultAction fromInt(int value) {
        if (value < 0 || value >= values().length) {
            return null;
        }
        return values()[value];
    }
}
