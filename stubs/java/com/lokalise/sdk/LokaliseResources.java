// Stand-in for the Lokalise SDK's resources (see Lokalise): the app's own resources, whose strings
// are already the translations.
package com.lokalise.sdk;

import android.content.res.Resources;

import androidx.appcompat.widget.Toolbar;

public class LokaliseResources extends Resources {
    public LokaliseResources(Resources base) {
        super(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration());
    }

    /** The menu titles already come from the app's own strings. */
    public void translateToolbarMenuItems(Toolbar toolbar) {
    }
}
