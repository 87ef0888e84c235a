package com.example.myapp.DataServices.DataModel.userProfile;

import com.example.myapp.DataServices.DataModel.UserProfile;

import java.util.HashMap;

import app.util.Logger2;

/**
 * Full-detail profiles by slug. Profiles go in and come out as clones, so a caller changing the
 * profile it holds does not change the cache until it calls updateEntry or put.
 */
public class FullDetailsUserProfilesCacheWrapper {
    public static final String TAG = "FullDetailsUserProfilesCacheWrapper";

    private final HashMap<String, UserProfile> _fullDetailsUserProfiles = new HashMap<>();

    public FullDetailsUserProfilesCacheWrapper() {
        // Left blank intentionally
    }

    public void clear() {
        synchronized (_fullDetailsUserProfiles) {
            _fullDetailsUserProfiles.clear();
        }
    }

    /**
     * Returns a clone of the cached profile, or null when none is cached under this slug.
     */
    public UserProfile getFullDetailsUserProfile(String slug) {
        synchronized (_fullDetailsUserProfiles) {
            if (slug == null || slug.isEmpty()) {
                return null;
            }
            return cloneOf(_fullDetailsUserProfiles.get(slug));
        }
    }

    /**
     * Stores the profile under its slug, replacing any entry there. A profile without slug is
     * dropped.
     */
    public void put(UserProfile userProfile) {
        synchronized (_fullDetailsUserProfiles) {
            if (userProfile != null && userProfile.getSlug() != null && !userProfile.getSlug().isEmpty()) {
                _fullDetailsUserProfiles.put(userProfile.getSlug(), cloneOf(userProfile));
            }
        }
    }

    /**
     * Replaces the entry only when a profile is already cached under the same slug.
     */
    public void updateEntry(UserProfile userProfile) {
        synchronized (_fullDetailsUserProfiles) {
            if (userProfile != null && userProfile.getSlug() != null && _fullDetailsUserProfiles.containsKey(userProfile.getSlug())) {
                _fullDetailsUserProfiles.put(userProfile.getSlug(), cloneOf(userProfile));
            }
        }
    }

    public void remove(String slug) {
        synchronized (_fullDetailsUserProfiles) {
            if (slug != null) {
                _fullDetailsUserProfiles.remove(slug);
            }
        }
    }

    private static UserProfile cloneOf(UserProfile userProfile) {
        if (userProfile == null) {
            return null;
        }
        try {
            return (UserProfile) userProfile.clone();
        } catch (CloneNotSupportedException e) {
            Logger2.error(TAG, e.getMessage(), e);
            return userProfile;
        }
    }
}
