/*
 * Creates an Android font builder from a font file on disk.
 */
package com.example.myapp.DataServices.DataModel;

import android.graphics.fonts.Font;

import java.io.File;

public final class FontBuilderFactory {

    public static Font.Builder createFontBuilder(File fontFile) {
        return new Font.Builder(fontFile);
    }
}
