/*
 * Builds and updates a MaterialButton's background: a RippleDrawable whose content is an
 * InsetDrawable around a two-layer LayerDrawable of shapes, plus a separate mask shape.
 * updateBackground creates the whole stack from the current fields. getShapeDrawable and
 * getRippleShape dig layers back out, so setShapeAppearance and updateTintColors can change them
 * in place without rebuilding. Until updateBackground has run, rippleDrawable is null and those
 * in-place updates only touch fields.
 */
package app.button;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.View;

import com.google.android.material.button.MaterialButton;

import app.window.insets.f0_2;
import app.window.insets.w0_2;

import java.util.WeakHashMap;

import jp.garmerix.jaltetor.madoca.R;

import x2.f_2;
import x2.g_2;
import x2.k_2;
import x2.v_2;

public final class MaterialButtonHelper {
   public final MaterialButton button;
   public k_2 shapeAppearance;
   public int insetLeft;
   public int insetRight;
   public int insetTop;
   public int insetBottom;
   public int padding;
   public int cornerRadius;
   public PorterDuff.Mode tintMode;
   public ColorStateList tintList;
   public ColorStateList rippleColor;
   public ColorStateList strokeColor;
   public g_2 maskShape;
   public boolean initialized = false;
   public RippleDrawable rippleDrawable;
   public int strokeWidth;
   public boolean checkable;
   public boolean elevationOverlayEnabled = false;
   public boolean elevated = false;
   public boolean isBackgroundEnabled = true;

   public MaterialButtonHelper(final MaterialButton button, final k_2 shapeAppearance) {
      this.button = button;
      this.shapeAppearance = shapeAppearance;
   }

   /**
    * Reaches the LayerDrawable through ripple layer 0, an InsetDrawable. With the layout built by
    * updateBackground, true gives the transparent shape and false the tinted, stroked one. The
    * result is null when no ripple exists or it has no layers.
    */
   public final g_2 getShapeDrawable(final boolean n) {
      final RippleDrawable rippleDrawable = this.rippleDrawable;
      if (rippleDrawable != null) {
         if (rippleDrawable.getNumberOfLayers() > 0) {
            // layer 0 holds the surface shape, layer 1 the background shape
            return (g_2)((LayerDrawable)((InsetDrawable)this.rippleDrawable.getDrawable(0)).getDrawable()).getDrawable((int)(!n ? 1 : 0));
         }
      }
      return null;
   }

   /**
    * A RippleDrawable built with a mask has two layers, content then mask, so with the ripple
    * built here this returns the mask. A third layer, if present, is preferred.
    */
   public final v_2 getRippleShape() {
      final RippleDrawable rippleDrawable = this.rippleDrawable;
      if (rippleDrawable != null) {
         if (rippleDrawable.getNumberOfLayers() > 1) {
            if (this.rippleDrawable.getNumberOfLayers() > 2) {
               return (v_2)this.rippleDrawable.getDrawable(2);
            }
            return (v_2)this.rippleDrawable.getDrawable(1);
         }
      }
      return null;
   }

   /**
    * Stores the model for the next rebuild and pushes it into whichever live drawables exist, so a
    * shape change shows without recreating the background.
    */
   public final void setShapeAppearance(final k_2 shapeAppearance) {
      this.shapeAppearance = shapeAppearance;
      if (this.getShapeDrawable(false) != null) {
         this.getShapeDrawable(false).setShapeAppearanceModel(shapeAppearance);
      }
      if (this.getShapeDrawable(true) != null) {
         this.getShapeDrawable(true).setShapeAppearanceModel(shapeAppearance);
      }
      if (this.getRippleShape() != null) {
         this.getRippleShape().setShapeAppearanceModel(shapeAppearance);
      }
   }

   /**
    * Keeps the content in place while insets change by moving top and bottom padding by the inset
    * difference. For example, paddingTop 10, old insetTop 6 and new insetTop 4 give 10 + 4 - 6 =
    * 8.
    */
   public final void updateInsets(final int insetTop, final int insetBottom) {
      final WeakHashMap viewMap = w0_2.a;
      final Object button = this.button;
      final int n = f0_2.f((View)button);
      final int paddingTop = ((View)button).getPaddingTop();
      final int i = f0_2.e((View)button);
      final int paddingBottom = ((View)button).getPaddingBottom();
      final int insetTop2 = this.insetTop;
      final int insetBottom2 = this.insetBottom;
      this.insetBottom = insetBottom;
      this.insetTop = insetTop;
      // The insets are only read when the InsetDrawable is created, so a rebuild is what applies
      // them.
      if (!this.initialized) {
         this.updateBackground();
      }
      f0_2.k((View)button, n, paddingTop + insetTop - insetTop2, i, paddingBottom + insetBottom - insetBottom2);
   }

   public final void updateBackground() {
      // Top layer: tinted with tintList, with tintMode applied only when it is set, then given the
      // corner radius and stroke color.
      final g_2 shapeDrawable = new g_2(this.shapeAppearance);
      shapeDrawable.j(this.button.getContext());
      c0.b_2.h((Drawable)shapeDrawable, this.tintList);
      final PorterDuff.Mode tintMode = this.tintMode;
      if (tintMode != null) {
         c0.b_2.i((Drawable)shapeDrawable, tintMode);
      }
      final float n = this.cornerRadius;
      final ColorStateList strokeColor = this.strokeColor;
      // The radius is written straight into a, so invalidateSelf is needed to redraw. The stroke
      // color is replaced, and onStateChange rerun, only when the reference differs.
      shapeDrawable.a.k = n;
      shapeDrawable.invalidateSelf();
      final f_2 a2 = shapeDrawable.a;
      if (a2.d != strokeColor) {
         a2.d = strokeColor;
         shapeDrawable.onStateChange(shapeDrawable.getState());
      }
      // Bottom layer: fully transparent fill whose stroke color is the value looked up with
      // colorSurface when elevated is set, and 0 otherwise.
      final g_2 shapeDrawable2 = new g_2(this.shapeAppearance);
      shapeDrawable2.setTint(0);
      final int isElevationOverlayEnabled = this.elevated ? r4.c_2.l(this.button, R.attr.colorSurface) : 0;
      final float n2 = this.cornerRadius;
      shapeDrawable2.a.k = n2;
      shapeDrawable2.invalidateSelf();
      final ColorStateList valueOf = ColorStateList.valueOf(isElevationOverlayEnabled);
      final f_2 a3 = shapeDrawable2.a;
      if (a3.d != valueOf) {
         a3.d = valueOf;
         shapeDrawable2.onStateChange(shapeDrawable2.getState());
      }

      maskShape = new g_2(shapeAppearance);
      c0.b_2.g(maskShape, -1);
      final ColorStateList b = v2.a_2.b(this.rippleColor);
      // This order fixes what getShapeDrawable returns: index 0 is the transparent shape and index
      // 1 the tinted one, drawn on top.
      final LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{shapeDrawable2, shapeDrawable});
      final Drawable layer = new InsetDrawable((Drawable)layerDrawable, this.insetLeft, this.insetTop, this.insetRight, this.insetBottom);
      // The new ripple becomes the button background and the field the getters read from, so it
      // must be assigned before the getter call below.
      this.button.setInternalBackground((Drawable)(this.rippleDrawable = new RippleDrawable(b, layer, (Drawable)this.maskShape)));
      final g_2 shapeDrawable3 = this.getShapeDrawable(false);
      if (shapeDrawable3 != null) {
         // Only the tinted shape gets the stroke width and the button's current drawable state.
         shapeDrawable3.k(this.strokeWidth);
         shapeDrawable3.setState(this.button.getDrawableState());
      }
   }

   /**
    * Re-applies corner radius and stroke colors to the existing layers. Nothing happens before
    * updateBackground, and the transparent layer is updated only when the tinted one exists.
    */
   public final void updateTintColors() {
      final g_2 shapeDrawable = this.getShapeDrawable(false);
      final g_2 shapeDrawable2 = this.getShapeDrawable(true);
      if (shapeDrawable != null) {
         final float n = this.cornerRadius;
         final ColorStateList strokeColor = this.strokeColor;
         shapeDrawable.a.k = n;
         shapeDrawable.invalidateSelf();
         final f_2 a = shapeDrawable.a;
         if (a.d != strokeColor) {
            a.d = strokeColor;
            shapeDrawable.onStateChange(shapeDrawable.getState());
         }
         if (shapeDrawable2 != null) {
            final float n2 = this.cornerRadius;
            final int isElevationOverlayEnabled = this.elevated ? r4.c_2.l(this.button, R.attr.colorSurface) : 0;
            shapeDrawable2.a.k = n2;
            shapeDrawable2.invalidateSelf();
            final ColorStateList valueOf = ColorStateList.valueOf(isElevationOverlayEnabled);
            final f_2 a2 = shapeDrawable2.a;
            if (a2.d != valueOf) {
               a2.d = valueOf;
               shapeDrawable2.onStateChange(shapeDrawable2.getState());
            }
         }
      }
   }
}
