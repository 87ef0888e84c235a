/*
 * Pairs a user's last action date with the source identifier it came from, both fixed at
 * construction; the getters return the stored references, either of which can be null if it was
 * passed in that way.
 */
package com.example.myapp.DataServices.DataModel;

import com.example.myapp.DataServices.DataModel.NumericIdentifier.LastActionSourceIdentifier;

import java.util.Date;

/**
 * A user's last action date and where the app learnt it.
 */
public class LastActionCachingWrapper {
    private final Date lastActionDate;
    private final LastActionSourceIdentifier lastActionSourceIdentifier;

    public LastActionCachingWrapper(Date lastActionDate, LastActionSourceIdentifier lastActionSourceIdentifier) {
        this.lastActionDate = lastActionDate;
        this.lastActionSourceIdentifier = lastActionSourceIdentifier;
    }

    public Date getLastActionDate() {
        return lastActionDate;
    }

    public LastActionSourceIdentifier getLastActionSourceIdentifier() {
        return lastActionSourceIdentifier;
    }
}
