/*
 * Draws a polar sky plot of GNSS satellites from the public satellites list. onSizeChanged fixes
 * the centre and radius; onDraw then draws an optional elevation-mask band, dashed elevation
 * rings, axes and compass letters rotated by heading, one marker per satellite, and finally an
 * upright colour legend. Callers assign satellites, shadeAngle and heading directly, and assigning
 * them does not itself trigger a redraw.
 */
package jp.garmerix.jaltetor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import app.gnss.SatInfo;
import app.gnss.SatelliteList;

/**
 * 衛星位置表示クラス
 */
public class SkyView extends View implements View.OnLongClickListener {

	/**
	 * One Paint is shared by all of onDraw, so colour, style, path effect and text size set by one
	 * step stay in force for later steps unless reset.
	 */
	public final Paint paint = new Paint();

	public SatelliteList satellites; // 衛星位置情報
	public float shadeAngle = 0;     // 仰角マスク角度（0以下なら表示しない）
	public float heading = 0;        // 表示角度（0 = 北基準

	/**
	 * Radius and centre are set only in onSizeChanged.
	 */
	public int radius;
	public int centerX;
	public int centerY;
	/**
	 * 15dp in pixels, e.g. 30px at density 2; scales satellite dots and legend spacing.
	 */
	public final int markerSize = (int) dpToPx(15);
	public final Rect textBounds = new Rect();
	public boolean rotateMode = false;
	/**
	 * 5px dash, 5px gap, phase 1; used only for the elevation rings.
	 */
	public final DashPathEffect dashEffect = new DashPathEffect(new float[] { 5, 5 }, 1);

	@Override
	public final boolean onLongClick(View view) {
		// Returning true consumes the long press.
		rotateMode = !rotateMode;
		return true;
	}

	/**
	 * Scales by display density, e.g. 8dp at density 2.5 gives 20px.
	 */
	public final float dpToPx(float input) {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		float density = metrics.density;
		return input * density;
	}

	public SkyView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		setOnLongClickListener(this);
	}

	public boolean getRotateMode() {
		return rotateMode;
	}

	public void setRotateMode(final boolean isRotate) {
		rotateMode = isRotate;
	}

	@Override
	public final void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		int parentWidthMode = MeasureSpec.getMode(widthMeasureSpec);
		int parentWidthSize = MeasureSpec.getSize(widthMeasureSpec);
		int parentHeightMode = MeasureSpec.getMode(heightMeasureSpec);
		int parentHeightSize = MeasureSpec.getSize(heightMeasureSpec);

		// Height starts equal to the width so the plot is square, e.g. 1080x1080 for a 1080px-wide
		// parent.
		int width = parentWidthSize;
		int height = parentWidthSize;

		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		disp.getMetrics(metrics);
		int screenWidth  = metrics.widthPixels;
		int screenHeight = metrics.heightPixels;
		// Screen height below width is taken as landscape, and then the full screen height is used
		// instead.
		if (screenHeight < screenWidth) {
			// 横画面では高さを画面の高さに合わせる
			height = screenHeight;
		}
		setMeasuredDimension(width, height);
	}

	@Override
	public final void onSizeChanged(final int w, final int h, final int oldW, final int oldH) {
		centerX = w / 2;
		centerY = h / 2;
		// Radius comes from the height, leaving 5% of h above and below for the compass letters:
		// h=1080 gives 486.
		radius = (int)(h * 0.9 / 2.0);
	}

	@Override
	public final void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		paint.setStrokeWidth(1.5f);
		paint.setTextSize(BarGraph.spToPx(getContext(), 16));
		// A dark gray disc of full radius is covered by a black disc sized for elevation
		// shadeAngle, so only the band below the mask stays gray; shadeAngle 15 with radius 486
		// gives an inner radius of 405.
		if (shadeAngle > 0) {
			paint.setColor(Color.DKGRAY);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawCircle(centerX,  centerY,  radius, paint);
			paint.setColor(Color.BLACK);
			int shadeLen = (int)(radius * (90 - shadeAngle) / 90.0);
			canvas.drawCircle(centerX,  centerY,  shadeLen, paint);
		}

		paint.setColor(Color.LTGRAY);
		// Rotating by -heading about the centre turns the grid and satellites; the rotation is
		// undone before the legend.
		canvas.rotate(-heading, centerX, centerY);

		// 仰角15度刻みの同心円
		paint.setStyle(Paint.Style.STROKE);
		// Ring i has radius i/6 of radius and is labelled 90-15i at its top, so the outer ring
		// reads 0 and the inner labelled one 75; i=0 is the centre and gets no label.
		int circleCount = 6;
		for (int i = circleCount; i >= 0; --i) {
			int length = (int)(radius / (double) circleCount * i);
			paint.setPathEffect(dashEffect);
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawCircle(centerX, centerY, length, paint);
			int y = centerY - length;

			// Clearing the dash makes labels solid; the last pass leaves it null, so the axes
			// below are solid too.
			paint.setPathEffect(null);
			if (i > 0) {
				if (i < circleCount) {
					canvas.drawText(Integer.toString(90 - 15 * i), centerX + dpToPx(2), y, paint);
				} else {
					canvas.drawText(Integer.toString(90 - 15 * i), centerX + dpToPx(8), y, paint);
				}
			}
		}
		paint.setStyle(Paint.Style.STROKE);

		canvas.drawLine(centerX - radius, centerY, centerX + radius, centerY, paint);
		canvas.drawLine(centerX, centerY - radius, centerX, centerY + radius, paint);

		paint.setPathEffect(null);
		paint.setStyle(Paint.Style.FILL);
		paint.getTextBounds("N", 0, 1, textBounds);
		canvas.drawText("N", centerX - textBounds.width() / 2,     centerY - radius   - textBounds.height() / 2, paint);
		canvas.drawText("S", centerX - textBounds.width() / 2,     centerY + radius   + textBounds.height() + dpToPx(4), paint);
		canvas.drawText("E", centerX + radius + textBounds.width() - dpToPx(4), centerY + textBounds.height() / 2, paint);
		canvas.drawText("W", centerX - radius - textBounds.width() - dpToPx(7), centerY + textBounds.height() / 2, paint);

		if (satellites != null) {
			for (int i = 0; i < satellites.satCount; i++) {
				SatInfo sat = satellites.getSat(i);
				if (sat == null) continue;

				if (sat.elevation > 0) {
					// Distance falls linearly with elevation: radius 486 and elevation 30 give
					// r=324, and azimuth 90 then puts the dot at centerX+324, centerY; Math.sin
					// and Math.cos take radians, hence the scaling.
					double r = (90 - (sat.elevation & 0xff)) / 90.0 * radius;
					int x = (int)(centerX + r * Math.sin(sat.azimuth * 0.017453292519943295769236907685));
					int y = (int)(centerY - r * Math.cos(sat.azimuth * 0.017453292519943295769236907685));

					// 測位に使われている衛星は不透明、それ以外は半透明
					int alpha = 0x33000000;
					switch (sat.fixState) {
					case 4:
					case 5:
					case 6:
					case 7:
						if (sat.used) {
							alpha = 0xff000000;
						}
						break;
					}

					if (sat.sysId == 0 /*GPS*/) {
						paint.setColor(alpha | 0x00B000);
					} else if (sat.sysId == 2 /*Galileo*/) {
						paint.setColor(alpha | 0xFF);
					} else if (sat.sysId == 5 /*QZSS*/) {
						paint.setColor(alpha | 0xFF0000);
					} else if (sat.sysId == 6 /*GLONASS*/) {
						paint.setColor(alpha | 0xC000C0);
					} else if (sat.sysId == 3 /*BeiDou*/) {
						paint.setColor(alpha | 0xFFFF00);
					} else {
						paint.setColor(alpha | 0xff444444);
					}

					paint.setStyle(Paint.Style.FILL);
					// Dot radius reaches markerSize at snr 60; snr 30 gives half that.
					canvas.drawCircle(x, y, markerSize * sat.snr / 60, paint);
					int color = Color.LTGRAY;
					if (sat.used) {
						if (sat.sysId == 3 /*BeiDou*/) {
							color = Color.DKGRAY;
						} else {
							color = Color.WHITE;
						}
					}
					paint.setColor(color);
					// Text size is not restored afterwards, so the legend uses 14sp whenever a
					// satellite label was drawn.
					paint.setTextSize(BarGraph.spToPx(getContext(), 14));
					String sId = Integer.toString(sat.satId);
					paint.getTextBounds(sId, 0, sId.length(), textBounds);
					canvas.drawText(Integer.toString(sat.satId), x - textBounds.width() / 2, y + textBounds.height() / 2, paint);
				}
			}
		}
		canvas.rotate(heading, centerX, centerY);

		paint.getTextBounds("GPS", 0, 3, textBounds);
		// Legend rows are 1.5 markerSize apart; each dot has radius markerSize/2, with its centre
		// half a dot above the text baseline.
		int top  = (int)(markerSize * 1.5f);
		int bmSize = markerSize / 2;
		float textLeft = markerSize * 1.2f;

		// 凡例
		paint.setColor(0xff00b000); // GPS
		canvas.drawCircle(bmSize, top - bmSize, bmSize, paint);

		paint.setColor(Color.LTGRAY);
		canvas.drawText("GPS", textLeft, top, paint);

		// QZS shares the first row, starting after the GPS label at 2 markerSize plus the width of
		// "GPS".
		int left = markerSize * 2 + textBounds.width();
		paint.setColor(0xffff0000); // QZS
		canvas.drawCircle(left + bmSize, top - bmSize, bmSize, paint);
		paint.setColor(Color.LTGRAY);
		canvas.drawText("QZS", left + textLeft, top, paint);

		top += (int)(markerSize * 1.5f);
		paint.setColor(0xff0000ff);
		canvas.drawCircle(bmSize, top - bmSize, bmSize, paint);
		paint.setColor(Color.LTGRAY);
		canvas.drawText("GAL", textLeft, top, paint);

		top += (int)(markerSize * 1.5f);
		paint.setColor(0xffc000c0);
		canvas.drawCircle(bmSize, top - bmSize, bmSize, paint);
		paint.setColor(Color.LTGRAY);
		canvas.drawText("GLO", textLeft, top, paint);

		top += (int)(markerSize * 1.5f);
		paint.setColor(Color.YELLOW);
		canvas.drawCircle(bmSize, top - bmSize, bmSize, paint);
		paint.setColor(Color.LTGRAY);
		canvas.drawText("BDS", textLeft, top, paint);
	}
}
