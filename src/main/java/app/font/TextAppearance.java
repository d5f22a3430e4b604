/*
 * Reads text appearance style attributes and applies them to a TextPaint. The typeface comes from
 * the font resource when it loads, otherwise from fontFamilyName, otherwise from the generic
 * family chosen by defaultFamily, each recreated with textStyle. fontLoaded marks the typeface as
 * final, after which getFont and fetchFont return it without loading. applyFont uses a resource
 * font that is already available at once; otherwise it applies a fallback and fetches, with
 * AppearanceFontCallback storing the result and PaintFontCallback applying it to the paint.
 */
package app.font;

import callback.FontResultCallback;
import app.color.FontResourceLoader;
import resources.FontRetrievalCallback;
import resources.NumberParser;
import styles.Styleables;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.Log;
import android.util.TypedValue;

public final class TextAppearance {
    public boolean fontLoaded = false;
    public final int textStyle;
    public Typeface typeface;
    public float textSize;
    public final ColorStateList textColor;
    public final int defaultFamily;
    public final int fontResId;
    public final String fontFamilyName;
    public final float letterSpacing;
    public final boolean hasLetterSpacing;
    public final ColorStateList shadowColor;
    public final float shadowDx;
    public final float shadowDy;
    public final float shadowRadius;

    public TextAppearance(Context context, int i) {
        TypedArray obtained = context.obtainStyledAttributes(i, Styleables.TEXT_APPEARANCE);
        // Indices refer to positions in Styleables.TEXT_APPEARANCE; a missing size gives 0.
        this.textSize = obtained.getDimension(0, 0.0f);
        this.textColor = NumberParser.getColorStateList(context, obtained, 3);
        // These two color lists are read but not kept.
        NumberParser.getColorStateList(context, obtained, 4);
        NumberParser.getColorStateList(context, obtained, 5);
        this.textStyle = obtained.getInt(2, 0);
        // Default 1 maps to sans serif in resolveTypeface.
        this.defaultFamily = obtained.getInt(1, 1);
        // Index 12 wins when present, else 10; the same index feeds both the resource id and the
        // name, so a plain family name gives fontResId 0 with a non-null name.
        int i2 = obtained.hasValue(12) ? 12 : 10;
        this.fontResId = obtained.getResourceId(i2, 0);
        this.fontFamilyName = obtained.getString(i2);
        obtained.getBoolean(14, false);
        this.shadowColor = NumberParser.getColorStateList(context, obtained, 6);
        this.shadowDx = obtained.getFloat(7, 0.0f);
        this.shadowDy = obtained.getFloat(8, 0.0f);
        this.shadowRadius = obtained.getFloat(9, 0.0f);
        obtained.recycle();
        // hasLetterSpacing lets applyTypeface leave the paint's spacing untouched when the style
        // sets none.
        TypedArray obtained2 = context.obtainStyledAttributes(i, Styleables.LETTER_SPACING);
        this.hasLetterSpacing = obtained2.hasValue(0);
        this.letterSpacing = obtained2.getFloat(0, 0.0f);
        obtained2.recycle();
    }

    public final void resolveTypeface() {
        String str;
        // The family name is used only while no typeface has been set.
        if ((this.typeface == null) && (str = this.fontFamilyName) != null) {
            this.typeface = Typeface.create(str, this.textStyle);
        }
        if (this.typeface == null) {
            // For example, 3 gives MONOSPACE before restyling; values outside 1 to 3 give DEFAULT.
            switch (this.defaultFamily) {
                case 1:
                    this.typeface = Typeface.SANS_SERIF;
                    break;
                case 2:
                    this.typeface = Typeface.SERIF;
                    break;
                case 3:
                    this.typeface = Typeface.MONOSPACE;
                    break;
                default:
                    this.typeface = Typeface.DEFAULT;
            }
            this.typeface = Typeface.create(this.typeface, textStyle);
        }
    }

    public final Typeface getFont(Context context) {
        if (this.fontLoaded) {
            return this.typeface;
        }
        if (!context.isRestricted()) {
            try {
                Typeface font = FontResourceLoader.loadFont(context, this.fontResId);
                this.typeface = font;
                if (font != null)
                    this.typeface = Typeface.create(font, this.textStyle);
            } catch (UnsupportedOperationException | Resources.NotFoundException unused) {
            } catch (Exception e5) {
                Log.d("TextAppearance", "Error loading font " + this.fontFamilyName, e5);
            }
        }
        // Fills in the fallback when the resource yielded nothing.
        resolveTypeface();
        this.fontLoaded = true;
        return this.typeface;
    }

    public final void fetchFont(Context context, FontResultCallback callback) {
        // When the probe finds the font already available, getFont marks fontLoaded and the
        // callback below fires at once.
        if (hasFontResource(context)) {
            getFont(context);
        } else {
            resolveTypeface();
        }
        // With no resource id there is nothing to fetch, so the fallback is final.
        if (this.fontResId == 0) {
            this.fontLoaded = true;
        }
        if (this.fontLoaded) {
            callback.onFontRetrieved(this.typeface, true);
            return;
        }
        try {
            FontRetrievalCallback retrievalCallback = new AppearanceFontCallback(this, callback);
            ThreadLocal<?> threadCache = FontResourceLoader.THREAD_CACHE;
            if (context.isRestricted()) {
                // A restricted context reports failure code -4 through the retrieval callback.
                retrievalCallback.dispatchFailure(-4);
            } else {
                FontResourceLoader.resolveFont(context, this.fontResId, new TypedValue(), 0, retrievalCallback, false, false);
            }
        } catch (Resources.NotFoundException unused) {
            // Code 1 stands for a missing resource and -3 for any other error; fontLoaded keeps
            // later calls on the fallback.
            this.fontLoaded = true;
            callback.onFontFailed(1);
        } catch (Exception e5) {
            Log.d("TextAppearance", "Error loading font " + this.fontFamilyName, e5);
            this.fontLoaded = true;
            callback.onFontFailed(-3);
        }
    }

    public final boolean hasFontResource(Context context) {
        Typeface typeface = null;
        if (this.fontResId != 0) {
            ThreadLocal<?> threadCache = FontResourceLoader.THREAD_CACHE;
            if (!context.isRestricted()) {
                typeface = FontResourceLoader.resolveFont(context, this.fontResId, new TypedValue(), 0, null, false, true);
            }
        }
        return typeface != null;
    }

    public final void applyToPaint(Context context, TextPaint textPaint, FontResultCallback callback) {
        applyFont(context, textPaint, callback);
        ColorStateList colorStateList = this.textColor;
        // The color matches the paint's drawableState, falling back to the list's default, or
        // black without a list.
        textPaint.setColor(colorStateList != null ? colorStateList.getColorForState(textPaint.drawableState, colorStateList.getDefaultColor()) : Color.BLACK);
        ColorStateList colorStateList2 = this.shadowColor;
        // Without a shadow color the shadow is transparent.
        textPaint.setShadowLayer(this.shadowRadius, this.shadowDx, this.shadowDy, colorStateList2 != null ? colorStateList2.getColorForState(textPaint.drawableState, colorStateList2.getDefaultColor()) : Color.TRANSPARENT);
    }

    // Applies a fallback typeface right away and the resource font once it has loaded.
    public final void applyFont(Context context, TextPaint paint, FontResultCallback callback) {
        if (hasFontResource(context)) {
            // In this branch the callback is never invoked.
            applyTypeface(context, paint, getFont(context));
            return;
        }
        resolveTypeface();
        applyTypeface(context, paint, this.typeface);
        // The fetch may answer at once or later; PaintFontCallback then applies the result over
        // the fallback.
        fetchFont(context, new PaintFontCallback(this, context, paint, callback));
    }

    public final void applyTypeface(Context context, TextPaint paint, Typeface typeface) {
        Typeface override = NumberParser.adjustTypeface(context.getResources().getConfiguration(), typeface);
        if (override != null)
            typeface = override;
        paint.setTypeface(typeface);
        // Styles the typeface lacks are emulated with fake bold and skew.
        int style = this.textStyle & (~typeface.getStyle());
        // For example, textStyle 3 (bold italic) on a bold-only typeface (style 1) leaves 3 & ~1 =
        // 2, so only the -0.25 skew is applied.
        paint.setFakeBoldText((style & 1) != 0);
        paint.setTextSkewX((style & 2) != 0 ? -0.25f : 0.0f);
        paint.setTextSize(this.textSize);
        if (this.hasLetterSpacing)
            paint.setLetterSpacing(this.letterSpacing);
    }
}
