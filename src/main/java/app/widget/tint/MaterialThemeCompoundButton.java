/*
 * A check box that can take its button tint from the current theme. The tint list is built once
 * from the activated, on-surface and surface theme colours, then cached. setUseMaterialThemeColors
 * applies that list or clears the tint. onAttachedToWindow applies it again when the flag is on
 * but no tint is set.
 */
package app.widget.tint;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import app.ui3.TintableCheckBox;

import compat.ButtonTintHelper;

import jp.garmerix.jaltetor.madoca.R;

import util.NumberParser;

public final class MaterialThemeCompoundButton extends TintableCheckBox {
    /**
     * A ColorStateList picks the first matching row, so the order is: enabled checked, enabled
     * unchecked, then the two disabled rows, matching the four colours built below.
     */
    public static final int[][] TINT_STATES = {new int[]{android.R.attr.state_enabled, android.R.attr.state_checked}, new int[]{android.R.attr.state_enabled, -android.R.attr.state_checked}, new int[]{-android.R.attr.state_enabled, android.R.attr.state_checked}, new int[]{-android.R.attr.state_enabled, -android.R.attr.state_checked}};
    public ColorStateList materialThemeTintList;
    public boolean useMaterialThemeColors;

    /**
     * useMaterialThemeColors starts false, so nothing is tinted until the setter is called.
     */
    public MaterialThemeCompoundButton(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    private ColorStateList getMaterialThemeColorsTintList() {
        // Once built, the cached list is returned even if the theme later changes.
        if (materialThemeTintList != null) {
            return materialThemeTintList;
        }
        int primary = NumberParser.resolveThemeColor(this, R.attr.colorControlActivated);
        int onSurface = NumberParser.resolveThemeColor(this, R.attr.colorOnSurface);
        int surface = NumberParser.resolveThemeColor(this, R.attr.colorSurface);
        // Each colour is blended over surface: primary at 1.0, on-surface at 0.54 for enabled
        // unchecked, and 0.38 shared by both disabled rows.
        int alteredPrimary = NumberParser.blendColors(1.0f, surface, primary);
        int alteredOnSurface = NumberParser.blendColors(0.54f, surface, onSurface);
        int alteredOnSurfaceDisabled = NumberParser.blendColors(0.38f, surface, onSurface);
        materialThemeTintList = new ColorStateList(TINT_STATES, new int[]{alteredPrimary, alteredOnSurface, alteredOnSurfaceDisabled, alteredOnSurfaceDisabled});
        return materialThemeTintList;
    }

    

    public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
        this.useMaterialThemeColors = useMaterialThemeColors;
        if (useMaterialThemeColors) {
            ButtonTintHelper.setButtonTintList(this, getMaterialThemeColorsTintList());
        } else {
            ButtonTintHelper.setButtonTintList(this, null);
        }
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The tint is restored only when none is set, so a tint set elsewhere is kept.
        if (useMaterialThemeColors && ButtonTintHelper.getButtonTintList(this) == null) {
            setUseMaterialThemeColors(true);
        }

    }
}
