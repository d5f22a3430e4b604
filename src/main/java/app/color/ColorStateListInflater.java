/*
 * Builds a ColorStateList from a selector XML resource. createFromXml skips to the first start tag
 * and passes it to createFromXmlInner, which walks the direct item children of the selector. For
 * each item it resolves a color, recursing into createFromXml when the color attribute points at
 * another non-color resource, then applies an alpha multiplier and an optional L* target, and
 * records the item's state set. Colors and state sets are gathered in parallel growable arrays and
 * trimmed into the final list. One TypedValue per thread, held in cachedTypedValue, is reused
 * across resource lookups.
 */
package app.color;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.util.StateSet;
import android.util.TypedValue;
import android.util.Xml;

import java.io.IOException;

import jp.garmerix.jaltetor.madoca.R;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import styleable.ColorStateListAttributes;
import util.FragmentProvider;

public abstract class ColorStateListInflater {

    /**
     * Holds one TypedValue per thread, created lazily at the first item with a referenced color,
     * so repeated inflation on a thread reuses it instead of allocating; it is raw-typed, so reads
     * are cast.
     */
    public static final ThreadLocal cachedTypedValue = new ThreadLocal();

    /**
     * Precondition: the parser is positioned before the root element. Everything before the first
     * start tag is skipped, and input with no element at all fails with an exception.
     */
    public static ColorStateList createFromXml(Resources r, XmlResourceParser parser, Resources.Theme theme) throws IOException, XmlPullParserException {
        AttributeSet attrs = Xml.asAttributeSet(parser);

        int type;
        do {
            type = parser.next();
        } while(type != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT);

        if (type != XmlPullParser.START_TAG) {
            throw new XmlPullParserException("No start tag found");
        }

        return createFromXmlInner(r, parser, attrs, theme);
    }

    /**
     * Expects the parser to sit on a selector start tag, and consumes input up to that tag's
     * matching end tag or the end of the document. Items keep document order, and ColorStateList
     * matches the first item whose states fit, so a stateless item placed early shadows later
     * ones.
     */
    public static ColorStateList createFromXmlInner(Resources r, XmlResourceParser parser, AttributeSet attrs, Resources.Theme theme) throws IOException, XmlPullParserException {
        String name = parser.getName();
        if (!name.equals("selector")) {
            throw new XmlPullParserException(parser.getPositionDescription() + ": invalid color state list tag " + name);
        } else {
            int[][] stateSpecList = new int[20][];
            int[] colorList = new int[20];
            int listSize = 0;
            // Items must sit exactly one level below the selector. Deeper elements are skipped,
            // and an end tag shallower than this ends the loop.
            int depth = parser.getDepth() + 1;

            while(true) {
                int type = parser.next();
                if (type == XmlPullParser.END_DOCUMENT) {
                    break;
                }
                int depthInside = parser.getDepth();
                if (depthInside < depth && type == XmlPullParser.END_TAG) {
                    break;
                }
                if (type != XmlPullParser.START_TAG || depthInside > depth || !parser.getName().equals("item")) {
                    continue;
                }

                // With a theme, theme attribute references in the item can resolve; without one,
                // only plain resource values are read.
                TypedArray a = theme == null ? r.obtainAttributes(attrs, ColorStateListAttributes.itemAttrs) : theme.obtainStyledAttributes(attrs, ColorStateListAttributes.itemAttrs, 0, 0);
                int resId = a.getResourceId(0, -1);
                // Fallback color used when index 0 holds no color.
                int color = -65281;
                if (resId != -1) {
                    ThreadLocal threadLocal = cachedTypedValue;
                    TypedValue typedValue = (TypedValue) threadLocal.get();
                    if (typedValue == null) {
                        typedValue = new TypedValue();
                        threadLocal.set(typedValue);
                    }
                    r.getValue(resId, typedValue, true);

                    // Types 28 to 31 are the TypedValue color-integer types, so the attribute
                    // already resolves to a plain color. Anything else is parsed as a nested color
                    // state list XML and its default color is used; if that parsing throws, the
                    // direct color read is used instead.
                    if (typedValue.type >= 28 && typedValue.type <= 31) {
                        color = a.getColor(0, color);
                    } else {
                        try {
                            XmlResourceParser innerParser = r.getXml(resId);
                            ColorStateList csl = createFromXml(r, innerParser, theme);
                            color = csl.getDefaultColor();
                        } catch (Exception ex) {
                            color = a.getColor(0, color);
                        }
                    }
                } else {
                    color = a.getColor(0, color);
                }

                float alphaMod = 1.0F;
                // Index 1 takes precedence over index 3 for the alpha multiplier. When neither is
                // set the multiplier stays 1, and alpha is left alone unless L* is set.
                if (a.hasValue(1)) {
                    alphaMod = a.getFloat(1, 1.0F);
                } else if (a.hasValue(3)) {
                    alphaMod = a.getFloat(3, 1.0F);
                }

                float lStar;
                // Index 2 is read only on API 31 and above; otherwise index 4 supplies L*. The -1
                // default falls outside 0..100, which disables the L* step.
                if (Build.VERSION.SDK_INT >= 31 && a.hasValue(2)) {
                    lStar = a.getFloat(2, -1.0F);
                } else {
                    lStar = a.getFloat(4, -1.0F);
                }

                a.recycle();
                int numAttrs = attrs.getAttributeCount();
                // Sized for every attribute, then trimmed to the number of state attributes
                // actually kept.
                int[] stateSpec = new int[numAttrs];

                int i;
                int stateSpecIndex;
                stateSpecIndex = 0;
                for (i = 0; i < numAttrs; ++i) {
                    int stateResId = attrs.getAttributeNameResource(i);
                    if (stateResId != android.R.attr.color && stateResId != android.R.attr.alpha
                            && stateResId != R.attr.alpha && stateResId != R.attr.lStar) {
                        // A state set to true is stored as its attribute id and a state set to
                        // false as the negated id. For example, state_pressed true gives +id and
                        // state_enabled false gives -id, which ColorStateList reads as a required
                        // or a forbidden state.
                        stateSpec[stateSpecIndex++] = attrs.getAttributeBooleanValue(i, false) ? stateResId : -stateResId;
                    }
                }

                stateSpec = StateSet.trimStateSet(stateSpec, stateSpecIndex);
                // Apply alpha modulation if applicable.
                final boolean hasLstarMod = (lStar >= 0 && lStar <= 100);
                if (alphaMod != 1.0f || hasLstarMod) {
                    // Alpha is taken from the color before the L* search replaces it and is
                    // recombined at the end, so the search only decides RGB. Example: base alpha
                    // 255 with multiplier 0.5 gives (int)(127.5 + 0.5) = 128.
                    final int baseAlpha = Color.alpha(color);
                    final int alpha = FragmentProvider.clamp((int) (baseAlpha * alphaMod + 0.5f), 0, 0xFF);

                    // Apply L* if applicable.
                    if (hasLstarMod) {
                        lStarSearch:
                        {
                            final Cam16Color cam = Cam16Color.fromColor(color);
                            ViewingConditions viewingConditions = ViewingConditions.DEFAULT;
                            float highChroma = cam.chroma;
                            // Colors with chroma below 1, and targets that round to 0 or 100, skip
                            // the search and use CamUtils.colorFromLStar directly.
                            if (!(highChroma < 1.0) && !(Math.round(lStar) <= 0.0) && !(Math.round(lStar) >= 100.0)) {
                                float camHue = cam.hue;
                                float hue;
                                if (camHue < 0.0F) {
                                    hue = 0.0F;
                                } else {
                                    hue = Math.min(360.0F, camHue);
                                }
                                // Binary search on chroma, with an inner binary search on J for the requested L*.
                                float lowChroma = 0.0F;
                                float midChroma = highChroma;
                                Cam16Color bestCam = null;
                                boolean isFirstLoop = true;
                                // The first pass tries the original chroma. If no J matches there,
                                // later passes binary-search chroma between 0 and the original
                                // value, keeping the highest chroma that still matches, and stop
                                // once the interval is narrower than 0.4.
                                while (Math.abs(lowChroma - highChroma) >= 0.4F) {
                                    float lowestDeltaL = 1000.0F;
                                    float lowJ = 0.0F;
                                    float highJ = 100.0F;
                                    float lowestDeltaE = 1000.0F;
                                    Cam16Color bestCamForChroma = null;
                                    // Bisects J from 0 to 100 down to a width of 0.01, raising
                                    // lowJ when the candidate is darker than the target and
                                    // lowering highJ otherwise.
                                    while (Math.abs(lowJ - highJ) > 0.01F) {
                                        float midJ = (highJ - lowJ) / 2.0F + lowJ;
                                        int candidate = Cam16Color.fromJch(midJ, midChroma, hue).toColor(ViewingConditions.DEFAULT);
                                        float red = CamUtils.linearized(Color.red(candidate));
                                        float green = CamUtils.linearized(Color.green(candidate));
                                        float blue = CamUtils.linearized(Color.blue(candidate));
                                        float[] yRow = CamUtils.SRGB_TO_XYZ[1];
                                        // Relative luminance Y comes from the second row of the
                                        // sRGB-to-XYZ matrix, scaled to 0..1. It is then converted
                                        // to CIE L*, using the linear segment below the 0.008856
                                        // threshold and the cube-root curve above it.
                                        float y = (red * yRow[0] + green * yRow[1] + blue * yRow[2]) / 100.0F;
                                        float candidateLStar;
                                        if (y <= 0.008856452F) {
                                            candidateLStar = y * 903.2963F;
                                        } else {
                                            candidateLStar = (float) Math.cbrt(y) * 116.0F - 16.0F;
                                        }
                                        float deltaL = Math.abs(lStar - candidateLStar);
                                        // A candidate counts only if its L* is within 0.2 of the
                                        // target and the distance below, computed from
                                        // jstar/astar/bstar differences against the requested hue
                                        // at the candidate's own J and chroma, is at most 1. A
                                        // later match in the bisection overwrites an earlier one.
                                        if (deltaL < 0.2F) {
                                            Cam16Color candidateCam = Cam16Color.fromColor(candidate);
                                            Cam16Color requestedCam = Cam16Color.fromJch(candidateCam.j, candidateCam.chroma, hue);
                                            float dJ = candidateCam.jstar - requestedCam.jstar;
                                            float dA = candidateCam.astar - requestedCam.astar;
                                            float dB = candidateCam.bstar - requestedCam.bstar;
                                            float deltaE = (float) (Math.pow(Math.sqrt(dJ * dJ + dA * dA + dB * dB), 0.63) * 1.41);
                                            if (deltaE <= 1.0F) {
                                                lowestDeltaE = deltaE;
                                                bestCamForChroma = candidateCam;
                                                lowestDeltaL = deltaL;
                                            }
                                        }
                                        if (lowestDeltaL == 0.0F && lowestDeltaE == 0.0F) {
                                            break;
                                        }
                                        if (candidateLStar < lStar) {
                                            lowJ = midJ;
                                        } else {
                                            highJ = midJ;
                                        }
                                    }
                                    // On the first pass, a match at full chroma is used directly
                                    // and the labeled block is left; otherwise the chroma search
                                    // starts at half the original chroma.
                                    if (isFirstLoop) {
                                        if (bestCamForChroma != null) {
                                            color = bestCamForChroma.toColor(viewingConditions);
                                            break lStarSearch;
                                        }
                                        midChroma = (highChroma - lowChroma) / 2.0F + lowChroma;
                                        isFirstLoop = false;
                                    } else {
                                        // No match at this chroma lowers the upper bound; a match
                                        // is remembered and raises the lower bound.
                                        if (bestCamForChroma == null) {
                                            highChroma = midChroma;
                                        } else {
                                            bestCam = bestCamForChroma;
                                            lowChroma = midChroma;
                                        }
                                        midChroma = (highChroma - lowChroma) / 2.0F + lowChroma;
                                    }
                                }
                                // If no chroma in the search produced a match, the color falls
                                // back to CamUtils.colorFromLStar.
                                if (bestCam == null) {
                                    color = CamUtils.colorFromLStar(lStar);
                                } else {
                                    color = bestCam.toColor(viewingConditions);
                                }
                            } else {
                                color = CamUtils.colorFromLStar(lStar);
                            }
                        }
                    }

                    color = (alpha << 24) | (0x00FFFFFF & color);
                }

                listSize++;
                // Both arrays start with 20 slots and are reallocated at twice the current count
                // when full, so the 21st item grows them to 40. listSize is incremented first,
                // which makes listSize - 1 the index being written.
                if (listSize > colorList.length) {
                    final int[] targetGradientColorList = new int[listSize - 1 <= 4 ? 8 : (listSize - 1) * 2];
                    System.arraycopy(colorList, 0, targetGradientColorList, 0, listSize - 1);
                    colorList = targetGradientColorList;
                }
                colorList[listSize - 1] = color;

                if (listSize > stateSpecList.length) {
                    final int[][] targetStateSpecList = new int[listSize - 1 <= 4 ? 8 : (listSize - 1) * 2][];
                    System.arraycopy(stateSpecList, 0, targetStateSpecList, 0, listSize - 1);
                    stateSpecList = targetStateSpecList;
                }
                stateSpecList[listSize - 1] = stateSpec;
            }

            // Copies exactly listSize entries so the ColorStateList gets no trailing empty slots;
            // a selector with no items yields empty arrays.
            int[] colors = new int[listSize];
            int[][] stateSpecs = new int[listSize][];
            System.arraycopy(colorList, 0, colors, 0, listSize);
            System.arraycopy(stateSpecList, 0, stateSpecs, 0, listSize);
            return new ColorStateList(stateSpecs, colors);
        }
    }
}
