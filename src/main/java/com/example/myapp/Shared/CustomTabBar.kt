package com.example.myapp.Shared

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout

/**
 * Custom RelativeLayout used as UI Tab Bar
 */
class CustomTabBar : RelativeLayout {

    /**
     * Only the inflation constructor is declared, so the bar cannot be built from a Context alone.
     */
    constructor(context: Context?, attributeSet: AttributeSet?) : super(
        context,
        attributeSet
    ) {
    }
}
