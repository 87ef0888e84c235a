package com.example.myapp.UserInterface;

import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.example.myapp.MyApplication;

import dating.tindoo.app.R;

/**
 * The symbols on the slot machine reels. Symbol ids are the coil positions the server sends (0-4):
 * 0 pays 3, 6 or 10 credits, three 1 pay 60, three 2 pay 120, three 3 pay 300 and three 4 pay 999.
 */
public class SlotMachineMedia {

    private static final int[] symbolResIds = {
            R.drawable.ic_lucky_spin_10,
            R.drawable.ic_lucky_spin_60,
            R.drawable.ic_lucky_spin_120,
            R.drawable.ic_lucky_spin_300,
            R.drawable.ic_lucky_spin_999,
    };

    /**
     * Loads the reel symbols once, off the UI thread, so the reels don't decode them while spinning.
     */
    public static class Preloader {

        private static final Drawable[] symbols = new Drawable[symbolResIds.length];

        public static synchronized void preload() {
            for (int i = 0; i < symbolResIds.length; i++) {
                if (symbols[i] == null) {
                    symbols[i] = ContextCompat.getDrawable(MyApplication.getInstance(), symbolResIds[i]);
                }
            }
        }

        /**
         * The symbol for a coil position; unknown ids wrap around.
         */
        public static synchronized Drawable getSymbol(int symbolId) {
            int index = Math.abs(symbolId) % symbolResIds.length;
            if (symbols[index] == null) {
                symbols[index] = ContextCompat.getDrawable(MyApplication.getInstance(), symbolResIds[index]);
            }
            // Each reel row gets its own copy, so bounds set by one ImageView don't move another.
            return symbols[index].getConstantState() != null ? symbols[index].getConstantState().newDrawable() : symbols[index];
        }
    }
}
