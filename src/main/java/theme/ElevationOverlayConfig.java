/*
 * Reads the theme's elevation-overlay settings once at construction. It takes the enabled flag,
 * three colors and the display density. Each color attribute that names a resource is looked up
 * through ColorCompat, one without a resource id uses its raw data value, and a missing attribute
 * becomes 0.
 */
package theme;

import android.content.Context;
import android.util.TypedValue;

import jp.garmerix.jaltetor.madoca.R;

import attrs.VectorMath;

import compat.ColorCompat;
import compat.ThemeCache;

public final class ElevationOverlayConfig {
   /**
    * Math.round(5.1000000000000005) evaluates to 5.
    */
   public static final int ROUNDED_DEFAULT = (int)Math.round(5.1000000000000005);
   public final boolean elevationEnabled;
   public final int overlayColor;
   public final int accentColor;
   public final int surfaceColor;
   public final float density;

   public ElevationOverlayConfig(Context context) {
      this.elevationEnabled = VectorMath.resolveBoolean(context, R.attr.elevationOverlayEnabled, false);
      TypedValue overlayValue = VectorMath.resolveAttribute(context, R.attr.elevationOverlayColor);
      Integer overlayColor = null;
      // A null TypedValue means the theme lacks the attribute, so the color ends up 0 (fully
      // transparent) rather than failing.
      if(overlayValue != null) {
         if(overlayValue.resourceId != 0) {
            Object lock = ThemeCache.lock;
            overlayColor = ColorCompat.getColor(context, overlayValue.resourceId);
         } else {
            overlayColor = overlayValue.data;
         }
      }
      this.overlayColor = overlayColor != null ? overlayColor : 0;
      TypedValue accentValue = VectorMath.resolveAttribute(context, R.attr.elevationOverlayAccentColor);
      Integer accentColor = null;
      if(accentValue != null) {
         if(accentValue.resourceId != 0) {
            Object lock = ThemeCache.lock;
            accentColor = ColorCompat.getColor(context, accentValue.resourceId);
         } else {
            accentColor = accentValue.data;
         }
      }
      this.accentColor = accentColor != null ? accentColor : 0;
      TypedValue surfaceValue = VectorMath.resolveAttribute(context, R.attr.colorSurface);
      Integer surfaceColor = null;
      if(surfaceValue != null) {
         if(surfaceValue.resourceId != 0) {
            Object lock = ThemeCache.lock;
            surfaceColor = ColorCompat.getColor(context, surfaceValue.resourceId);
         } else {
            surfaceColor = surfaceValue.data;
         }
      }
      this.surfaceColor = surfaceColor != null ? surfaceColor : 0;
      // Stored so that later dp-based values can be scaled to pixels for this display.
      this.density = context.getResources().getDisplayMetrics().density;
   }
}
