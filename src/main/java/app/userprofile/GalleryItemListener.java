package app.userprofile;

/**
 * Told when an image of a gallery strip is tapped: the image's id and whether it is hidden.
 */
public interface GalleryItemListener {
    void onImageClicked(int imageId, boolean hidden);
}
