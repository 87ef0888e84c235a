/*
 * Resolves a Typeface for a font request by family and style. getTypeface checks a cache keyed by
 * the family and style pair. On a miss, loadTypeface finds a base typeface for the family and
 * applyStyle derives the bold or italic variant, which is then cached under that pair. Base
 * typefaces are loaded from the fonts asset folder with the current extension, which defaults to
 * .ttf, and are cached by family name.
 */
package app.font;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

import com.airbnb.lottie.model.Font;
import com.airbnb.lottie.model.MutablePair;

import app.util.Logger2;

public class FontAssetManager {
    private final MutablePair<String> reusableKey = new MutablePair<String>();
    private final Map<MutablePair<String>, Typeface> typefaceByKey = new HashMap<>();
    private final Map<String, Typeface> typefaceByName = new HashMap<>();

    private final AssetManager assets;
    private String fontExtension = ".ttf";

    /**
     * Assets come only from a View callback; any other callback leaves assets null, so later loads
     * for uncached families fall back to Typeface.DEFAULT.
     */
    public FontAssetManager(Drawable.Callback callback, @Nullable com.airbnb.lottie.FontAssetDelegate textDelegate) {
        if (!(callback instanceof View)) {
            Logger2.warn("FontAssetManager", "LottieDrawable must be inside of a view for images to work.");
            assets = null;
            return;
        }
        assets = ((View) callback).getContext().getAssets();
    }

    public void setTextDelegate(@Nullable com.airbnb.lottie.FontAssetDelegate textDelegate) {
    }

    private Typeface loadTypeface(Font fontRequest) {
        String family = fontRequest.getFamily();

        Typeface cachedTypeface = typefaceByName.get(family);
        if (cachedTypeface != null) {
            return cachedTypeface;
        }

        fontRequest.getStyle();
        fontRequest.getName();

        if (fontRequest.getTypeface() != null) {
            return fontRequest.getTypeface();
        }

        if (assets == null) {
            return Typeface.DEFAULT;
        }
        // For family "Roboto" with the default extension this reads fonts/Roboto.ttf; only
        // typefaces loaded from assets enter the per-family cache.
        Typeface typeface = Typeface.createFromAsset(assets, "fonts/" + family + fontExtension);
        typefaceByName.put(family, typeface);

        return typeface;
    }

    private Typeface applyStyle(Typeface typeface, String style) {
        int typefaceStyle = Typeface.NORMAL;

        // Matching is by substring, so "Bold Italic" and "BoldItalic" both give BOLD_ITALIC; a
        // style with neither word gives NORMAL, and an already matching typeface is returned as
        // is.
        boolean forceItalic = style.contains("Italic");
        boolean forceBold = style.contains("Bold");

        if (forceItalic && forceBold) {
            typefaceStyle = Typeface.BOLD_ITALIC;
        } else if (forceItalic) {
            typefaceStyle = Typeface.ITALIC;
        } else if (forceBold) {
            typefaceStyle = Typeface.BOLD;
        }

        if (typeface.getStyle() == typefaceStyle) {
            return typeface;
        }
        typeface = Typeface.create(typeface, typefaceStyle);

        return typeface;
    }

    public Typeface getTypeface(Font fontRequest) {
        reusableKey.set(fontRequest.getFamily(), fontRequest.getStyle());

        // Typeface exists for the style requested. return cached version.
        Typeface typeface = typefaceByKey.get(reusableKey);
        if (typeface != null) {
            return typeface;
        }

        Typeface loadedTypeface = loadTypeface(fontRequest);
        typeface = applyStyle(loadedTypeface, fontRequest.getStyle());
        typefaceByKey.put(reusableKey, typeface);
        return typeface;
    }

    public void setFontExtension(String extension) {
        fontExtension = extension;
    }
}
