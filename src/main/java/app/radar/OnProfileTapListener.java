package app.radar;

/**
 * Receives a tap on a profile image of the radar, with the profile's slug and user name.
 */
public interface OnProfileTapListener {
    void onProfileTap(String slug, String username);
}
