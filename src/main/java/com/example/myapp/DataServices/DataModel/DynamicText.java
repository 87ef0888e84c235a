/*
 * Holds text styling read from JSON (font URL, weight, italic flag, color, shadow, rotation,
 * translation, letter spacing and size) and writes it onto a TextView. apply() sets color, shadow,
 * rotation and spacing at once. It posts a task that sizes and shifts the view against its
 * parent's size, and it loads the font from a cache file, handing the download to
 * Utils.downloadFileAsync when that file is empty or absent. storeDefaults() snapshots the view's
 * own look once so that restoreDefaults() can put it back. Only the JSON-fed fields take part in
 * equals() and hashCode().
 */
package com.example.myapp.DataServices.DataModel;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.fonts.Font;
import android.net.Uri;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.widget.TextViewCompat;

import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.MyApplication;
import com.example.myapp.Shared.AutoResizeTextView;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.io.Serializable;
import java.util.Objects;

import app.util.Logger2;
import app.util.Utils;

import net.dorredex.lib.NetworkIdentity;

public class DynamicText implements Serializable {
    private String fontUrl;
    private ColorStateList defaultTextColors;
    private String colorHexCode;
    private String shadowColorHexCode;
    private float rotation = 0;
    /**
     * 400 is treated as the unset weight: the weight is changed or the face restyled only when the
     * value differs from 400 or italic is set.
     */
    private int fontWeight = 400;
    private boolean isFontItalic;

    /**
     * -1 means no radius was given, and apply() keeps the view's current radius. A value of 0 or
     * more replaces it.
     */
    private int shadowRadiusDp = -1;
    private int shadowDxDp = 0;
    private int shadowDyDp = 0;
    /**
     * Integer.MAX_VALUE marks an axis with no translation given, and apply() leaves that axis
     * alone.
     */
    private int translateX = Integer.MAX_VALUE;
    private int translateY = Integer.MAX_VALUE;
    private float letterSpacing;
    private int textSizeSp;
    /**
     * Reference size in px cached by calculate(). It stays 0 until the parent has a positive size,
     * and later calls never reset it to 0.
     */
    private float squaredParentSize;
    /**
     * Snapshot fields filled by storeDefaults() for restoreDefaults(). The text size is in px. The
     * auto-size fields are filled only for AutoResizeTextView and otherwise stay 0.
     */
    private Typeface defaultTypeface;
    private float defaultShadowRadius;
    private float defaultShadowDx;
    private float defaultShadowDy;
    private int defaultShadowColor;
    private float defaultRotation;
    private float defaultTranslationX;
    private float defaultTranslationY;
    private float defaultLetterSpacing;
    private float defaultTextSize;
    /**
     * Set on the first storeDefaults() call so that later calls cannot overwrite the snapshot.
     */
    private boolean defaultsStored;
    private int defaultAutoSizeTextType;
    private int defaultAutoSizeStepGranularity;
    private int defaultAutoSizeMinTextSize;
    private int defaultAutoSizeMaxTextSize;


    /**
     * Runs only on API 29 and up, where Font.Builder exists; on older devices the view keeps its
     * typeface. Any Throwable is reported to ErrorReporter, and the typeface then stays as it was.
     */
    private void applyTypefaceFromFile(final TextView textView, File typefaceFile) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                PlaceholderHelper.noOp();
                Font.Builder fontBuilder = FontBuilderFactory.createFontBuilder(typefaceFile);
                if (fontWeight != 400) {
                    fontBuilder.setWeight(fontWeight);
                }
                Font font = fontBuilder.build();
                Typeface typefaceStyle = Typeface.createFromFile(font.getFile());
                // Restyles the face loaded from the file with an explicit weight and italic flag;
                // for example, weight 700 with italic false gives a bold upright face.
                if (fontWeight != 400 || isFontItalic) {
                    typefaceStyle = Typeface.create(typefaceStyle,
                            fontWeight,
                            isFontItalic);
                }

                textView.setTypeface(typefaceStyle);
                Logger2.log("saveToFile", "url: " + fontUrl  + " weight: " + textView.getTypeface().getWeight() + " isItalic? " + textView.getTypeface().isItalic());
            } catch (Throwable t) {
                ErrorReporter.report(t);
            }
        }
    }

    /**
     * Uses the parent's width once it is laid out. Otherwise it falls back to the parent's
     * measured height, but only while nothing is cached yet. The parent must be a View, or the
     * cast throws.
     */
    private void calculate(TextView parent) {

        int widthParent = ((View)parent.getParent()).getWidth();
        if (widthParent > 0) squaredParentSize = widthParent;

        if (squaredParentSize == 0){
            int heightParent = ((View)parent.getParent()).getMeasuredHeight();
            if (heightParent > 0) squaredParentSize = heightParent;
        }
    }

    /**
     * Same as apply(textView, true), so the text also gets a space added on each side.
     */
    public void apply(TextView textView){
        apply(textView,true);
    }

    /**
     * Compares only values read from JSON. squaredParentSize and the stored defaults are ignored,
     * so a used and an unused instance with the same settings are equal.
     */
    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DynamicText that = (DynamicText) o;

        if (letterSpacing != that.letterSpacing) return false;
        if (rotation != that.rotation) return false;
        if (textSizeSp != that.textSizeSp) return false;
        if (fontWeight != that.fontWeight) return false;
        if (shadowRadiusDp != that.shadowRadiusDp) return false;
        if (shadowDxDp != that.shadowDxDp) return false;
        if (shadowDyDp != that.shadowDyDp) return false;
        if (translateX != that.translateX) return false;
        if (translateY != that.translateY) return false;
        if (isFontItalic != that.isFontItalic) return false;
        if (!Objects.equals(fontUrl, that.fontUrl)) return false;
        if (!Objects.equals(colorHexCode, that.colorHexCode))
            return false;
        return Objects.equals(shadowColorHexCode, that.shadowColorHexCode);
    }

    public String getColorHexCode() {
        return colorHexCode;
    }

    public String getFontUrl() {
        return fontUrl;
    }

    public float getLetterSpacing() {
        return letterSpacing;
    }

    public float getRotation() {
        return rotation;
    }

    public String getShadowColorHexCode() {
        return shadowColorHexCode;
    }

    /**
     * Returns the raw dp value from JSON, not the pixel offset that apply() computes from it.
     */
    public float getShadowDx() {
        return shadowDxDp;
    }

    public float getShadowDy() {
        return shadowDyDp;
    }

    public int getShadowRadiusDp() {
        return shadowRadiusDp;
    }

    public int getTextSizeSp() {
        return textSizeSp;
    }

    /**
     * Hashes exactly the fields that equals() compares, so equal instances hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hash(fontUrl, colorHexCode, shadowColorHexCode,
                letterSpacing, rotation, textSizeSp, fontWeight, shadowRadiusDp,
                shadowDxDp, shadowDyDp, translateX, translateY, isFontItalic);
    }

    /**
     * Type 1 is TextViewCompat's uniform mode, and with a sane stored range it is restored as is.
     * Otherwise a one-pixel range ending at the stored size pins the size; for example, 42.6 px
     * gives min 41 and max 42 with step 1 in unit 0 (px). With no stored size, the stored type is
     * applied with platform defaults.
     */
    public void restoreAutoSize(TextView textView) {
        if(defaultAutoSizeTextType == 1 && defaultAutoSizeStepGranularity > 0 && defaultAutoSizeMinTextSize > 0 && defaultAutoSizeMaxTextSize > defaultAutoSizeMinTextSize){
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(textView, defaultAutoSizeMinTextSize, defaultAutoSizeMaxTextSize, defaultAutoSizeStepGranularity, 0);
        } else {
            if(defaultTextSize > 0){
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(textView, (int) (defaultTextSize - 1), (int) defaultTextSize, 1, 0);
            } else {
                TextViewCompat.setAutoSizeTextTypeWithDefaults(textView, defaultAutoSizeTextType);
            }
        }
    }

    /**
     * Does nothing unless storeDefaults() ran first. The text size is set now and again in a
     * posted task after restoreAutoSize(), so the stored pixel size is the last size written.
     */
    public void restoreDefaults(final TextView textView) {
        if(textView == null)return;
        if(defaultsStored) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize);
            textView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    restoreAutoSize(textView);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize);
                    textView.requestLayout();
                    textView.getParent().requestLayout();
                }
            }, 0);

            textView.setTypeface(defaultTypeface);
            textView.setTextColor(defaultTextColors);
            textView.setShadowLayer(defaultShadowRadius, defaultShadowDx, defaultShadowDy, defaultShadowColor);
            textView.setRotation(defaultRotation);
            textView.setTranslationX(defaultTranslationX);
            textView.setTranslationY(defaultTranslationY);
            textView.setLetterSpacing(defaultLetterSpacing);
        }
    }

    @JsonProperty("color")
    public void setColorHexCode(String colorHexCode) {
        this.colorHexCode = colorHexCode;
    }


    /**
     * Only the value "italic" sets the flag; any other value leaves it as it was and never clears
     * it.
     */
    @JsonProperty("font_style")
    public void setFontStyle(String fontStyle) {
        if("italic".equals(fontStyle)){
            isFontItalic = true;
        }
    }

    @JsonProperty("font_url")
    public void setFontUrl(String fontUrl) {
        this.fontUrl = fontUrl;
        if (fontUrl != null) Uri.parse(fontUrl);
    }

    @JsonProperty("font_weight")
    public void setFontWeight(int fontWeight) {
        this.fontWeight = fontWeight;
    }

    @JsonProperty("letter_spacing")
    public void setLetterSpacing(float letterSpacing) {
        this.letterSpacing = letterSpacing;
    }

    @JsonProperty("rotation")
    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    /**
     * Jackson's findPath searches the whole subtree for each of c, r, x and y and returns a
     * missing node when a key is absent. asText/asInt then return the current value, so absent
     * keys keep earlier values and the radius stays -1.
     */
    @JsonProperty("shadow")
    public void setShadowColorHexCode(JsonNode shadow) {
        shadowColorHexCode = shadow.findPath("c").asText(shadowColorHexCode);
        shadowRadiusDp = shadow.findPath("r").asInt(shadowRadiusDp);
        shadowDxDp = shadow.findPath("x").asInt(shadowDxDp);
        shadowDyDp = shadow.findPath("y").asInt(shadowDyDp);
    }

    @JsonProperty("text_size")
    public void setTextSizeSp(int textSizeSp) {
        this.textSizeSp = textSizeSp;
    }

    /**
     * Uses the same lookup as the shadow setter: a missing x or y keeps Integer.MAX_VALUE, so that
     * axis is left untranslated.
     */
    @JsonProperty("translate")
    public void setTranslate(JsonNode translate) {
        translateX = translate.findPath("x").asInt(translateX);
        translateY = translate.findPath("y").asInt(translateY);
    }

    /**
     * Later calls return at once, even for a different view, so one instance only ever remembers
     * the first view it saw.
     */
    public void storeDefaults(TextView textView) {
        if(defaultsStored) return;
        defaultsStored = true;
        defaultTypeface = textView.getTypeface();
        defaultTextColors = textView.getTextColors();
        defaultShadowRadius = textView.getShadowRadius();
        defaultShadowDx = textView.getShadowDx();
        defaultShadowDy = textView.getShadowDy();
        defaultShadowColor = textView.getShadowColor();
        defaultRotation = textView.getRotation();
        defaultTranslationX = textView.getTranslationX();
        defaultTranslationY = textView.getTranslationY();
        defaultLetterSpacing = textView.getLetterSpacing();
        // getTextSize() is in px, matching the COMPLEX_UNIT_PX used when the size is restored.
        defaultTextSize = textView.getTextSize();
        if(textView instanceof AutoResizeTextView){
            defaultAutoSizeMinTextSize = TextViewCompat.getAutoSizeMinTextSize(textView);
            defaultAutoSizeMaxTextSize = TextViewCompat.getAutoSizeMaxTextSize(textView);
            defaultAutoSizeStepGranularity = TextViewCompat.getAutoSizeStepGranularity(textView);
            defaultAutoSizeTextType = TextViewCompat.getAutoSizeTextType(textView);
        }
    }

    /**
     * Returns at once for null. When unstable_isBanner is true, a space is added on each side of
     * the text on every call, so repeated calls keep padding it.
     */
    public void apply(final TextView textView, boolean unstable_isBanner) {
        if(textView == null) return;
        // The size is measured now and again inside the posted task, because the parent may only
        // get its size after the pending layout pass.
        calculate(textView);

        // Size, translation and visibility wait for this task, posted with delay 0. Everything
        // after it in apply() runs first. The view must still have a parent when the task runs.
        textView.postDelayed(new Runnable() {
            @Override
            public void run() {
                calculate(textView);
                if(translateX != Integer.MAX_VALUE) {
                    // Offsets are scaled by the reference size over 206; for example, a 412 px
                    // parent with translateX 10 gives 412 * 10 / 206 = 20 px.
                    float translateXPx = squaredParentSize * (float)translateX / 206f;
                    textView.setTranslationX(translateXPx);
                }
                if(translateY != Integer.MAX_VALUE) {
                    float translateYPx = squaredParentSize * (float)translateY / 206f;
                    textView.setTranslationY(translateYPx);
                }
                if(textView instanceof AutoResizeTextView) {
                    Logger2.log("DynamicText", "textSizeSp: " + textSizeSp);
                    // The auto-size range runs from 6 sp up to 75% of textSizeSp (at least 7 sp),
                    // both turned into px with scaledDensity, in 1 px steps. For example,
                    // textSizeSp 20 at scaledDensity 2.5 gives 15 to 38 px, and textSizeSp 8 is
                    // raised from 6 to 7 sp.
                    if (textSizeSp > 0) {
                        int spMin = (int) (textSizeSp*0.75f);
                        if(spMin < 7)spMin = 7;
                        int fix_auto_size_min_max = Math.round(6 * textView.getResources().getDisplayMetrics().scaledDensity);
                        int fix_auto_size_max_max = Math.round(spMin * textView.getResources().getDisplayMetrics().scaledDensity);
                        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(textView, fix_auto_size_min_max, fix_auto_size_max_max, 1/*px*/, 0);
                    } else {
                        // If storeDefaults() never ran, its zero fields lead to
                        // setAutoSizeTextTypeWithDefaults with type 0.
                        restoreAutoSize(textView);
                    }
                }
                if (textSizeSp > 0) {
                    // The size is the mean of 75% of textSizeSp taken as sp and as dp. For
                    // example, 20 gives 15 units: 37.5 px at scaledDensity 2.5 and 30 px at
                    // density 2, averaged to 33.75 px.
                    float a = android.util.TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_SP, textSizeSp*0.75f, textView.getResources().getDisplayMetrics());
                    float b = android.util.TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_DIP, textSizeSp*0.75f, textView.getResources().getDisplayMetrics());
                    float onePixelSize = (a+b)/2;
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, onePixelSize);
                }
                // Runs even when textSizeSp is 0 and no translation is set.
                textView.setVisibility(View.VISIBLE);
                textView.requestLayout();
                textView.getParent().requestLayout();

            }
        }, 0);

        if (fontUrl != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Each URL maps to one file in the app cache dir, named by NetworkIdentity.sha1Hex of
            // the URL. A missing file has length 0 and so takes the download branch.
            String fontFileName = NetworkIdentity.sha1Hex(fontUrl);
            final File fontFile = new File(MyApplication.getInstance().getCacheDir(), fontFileName);
            if (fontFile.length() <= 0) {
                Logger2.log("saveToFile", "saving typeface. fontUrl: " + fontUrl);
                Runnable r = () -> applyTypefaceFromFile(textView, fontFile);
                String fuffle = String.valueOf(textView.getId());
                // r, which loads the typeface from fontFile, is passed to Utils.downloadFileAsync
                // together with fuffle (the view id as text) and the target file.
                Utils.downloadFileAsync(fontUrl, fuffle, fontFile, r);
            } else {
                Logger2.log("saveToFile", "setting typeface. fontUrl: " + fontUrl);
                applyTypefaceFromFile(textView, fontFile);
            }
        }

        if (colorHexCode != null) {
            try {
                // An unparseable color string makes Color.parseColor throw; the error is reported
                // and the text color stays unchanged.
                textView.setTextColor(Color.parseColor(colorHexCode));
            } catch (Throwable t) {
                ErrorReporter.report(t);
            }
        }

        float shadowRadius = textView.getShadowRadius();
        // Each unset shadow value keeps the view's current one, and each set value becomes half of
        // Utils.dpToPx of its dp value. A radius of 0 is a real value, while a dx or dy of 0 means
        // unset.
        if (shadowRadiusDp >= 0) {
            shadowRadius = Utils.dpToPx(shadowRadiusDp) / 2f;
        }

        float shadowDx = textView.getShadowDx();
        if (shadowDxDp != 0) {
            shadowDx = Utils.dpToPx(shadowDxDp) / 2f;
        }

        float shadowDy = textView.getShadowDy();
        if (shadowDyDp != 0) {
            shadowDy = Utils.dpToPx(shadowDyDp) / 2f;
        }

        if (shadowColorHexCode != null) {
            try {
                textView.setShadowLayer(shadowRadius, shadowDx, shadowDy, Color.parseColor(shadowColorHexCode));
            } catch (Throwable t) {
                ErrorReporter.report(t);
            }
        } else if (shadowRadius > 0 || textView.getShadowRadius() >= 0) {
            textView.setShadowLayer(shadowRadius, shadowDx, shadowDy, textView.getShadowColor());
        }

        // A rotation or letter spacing of 0 counts as unset, so JSON cannot reset either one to 0
        // through apply().
        if (rotation != 0) {
            textView.setRotation(rotation);
        }
        if (letterSpacing != 0) {
            // The JSON value is scaled by 0.0624 before use; for example, 10 becomes 0.624 em.
            textView.setLetterSpacing(letterSpacing * 0.0624f);
        }
        if (unstable_isBanner) {
            textView.setText(" " + textView.getText() + " ");
        }
    }
}
