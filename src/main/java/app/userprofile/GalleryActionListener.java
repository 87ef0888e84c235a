package app.userprofile;

import com.example.myapp.DataServices.DataModel.userProfile.UserProfileImage;

/**
 * Actions of the profile gallery grid, handled by the profile screen: add an image, open an image,
 * toggle an image as avatar, open the options of an own image and report another user's image.
 */
public interface GalleryActionListener {
    void onActionGated(boolean allowed);

    void onImageClicked(int imageIndex, boolean isLocked);

    void onVoteRequested(int voteIdentifier, boolean removeVoteFlag);

    void onImageOptionsRequested(UserProfileImage imageToModify);

    void onImageReportRequested(UserProfileImage imageToHide);
}
