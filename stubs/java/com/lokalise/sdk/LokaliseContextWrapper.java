// Stand-in for the Lokalise SDK's context wrapper (see Lokalise): the wrapped context's resources
// are a LokaliseResources over the app's own resources.
package com.lokalise.sdk;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

public class LokaliseContextWrapper extends ContextWrapper {
    private LokaliseResources resources;

    private LokaliseContextWrapper(Context base) {
        super(base);
    }

    public static Context wrap(Context context) {
        return new LokaliseContextWrapper(context);
    }

    @Override
    public Resources getResources() {
        if (resources == null) {
            resources = new LokaliseResources(getBaseContext().getResources());
        }
        return resources;
    }
}
