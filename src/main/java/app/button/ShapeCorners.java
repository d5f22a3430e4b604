/*
 * Holds one corner value per corner, plus a shared zero-size ZERO_CORNER.
 */
package app.button;

public final class ShapeCorners {
   public static final x2.a_2 ZERO_CORNER = new x2.a_2(0.0f);
   public final x2.c_2 topLeftCorner;
   public final x2.c_2 topRightCorner;
   public final x2.c_2 bottomLeftCorner;
   public final x2.c_2 bottomRightCorner;

   /**
    * Arguments come in the order top-left, bottom-right, top-right, bottom-left, which differs
    * from the field order, so callers must follow it.
    */
   public ShapeCorners(final x2.c_2 topLeftCorner, final x2.c_2 bottomRightCorner, final x2.c_2 topRightCorner, final x2.c_2 bottomLeftCorner) {
      this.topLeftCorner = topLeftCorner;
      this.topRightCorner = topRightCorner;
      this.bottomLeftCorner = bottomLeftCorner;
      this.bottomRightCorner = bottomRightCorner;
   }
}
