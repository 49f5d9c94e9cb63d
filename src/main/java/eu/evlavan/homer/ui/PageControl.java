/*
 * Draws a row of page-indicator dots along the bottom of a canvas and hit-tests touches against
 * the strip it last drew. draw stores positionX, positionY, controlWidth and controlHeight, so
 * clickedOnPageControl, isMovingLeft and isMovingRight use the geometry of the previous frame, and
 * all zeros before the first draw. visibility is a percentage from 0 to 100 that fades both paints
 * and turns touch handling off when low.
 */
package eu.evlavan.homer.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

public class PageControl {
	private Paint light;
	private Paint dark;
	private int currentPanel = 0;
	private int panelsCount = 0;
	public static int SIZE = 30;
	public static int DOTSIZE = 5;
	private float visibility;
	private float controlWidth;
	private float controlHeight;
	private float positionX;
	private float positionY;
	private float touchMargin = 0.2f;
	private float scaledDensity;
	private float size;
	private float dotSize;

	public PageControl(Context context) {
		light = new Paint();
		light.setColor(0xFFBBBBBB);
		light.setAntiAlias(true);
		light.setShadowLayer(4, 0, 0, 0xFFFFFFFF);
		dark = new Paint();
		dark.setColor(0xFF666666);
		dark.setAntiAlias(true);
		visibility = 100.0f;
		DisplayMetrics displayMetric = context.getResources().getDisplayMetrics();
		scaledDensity = displayMetric.scaledDensity;
		// Sizes scale with text density: at density 2, each dot slot is 60 pixels wide and the dot
		// radius is 10.
		size = SIZE * scaledDensity;
		dotSize = DOTSIZE * scaledDensity;
	}

	public void setPanelsCount(int count) {
		panelsCount = count;
	}

	public void setCurrentPanel(int panel) {
		currentPanel = panel;
	}

	public int getPanelsCount() {
		return panelsCount;
	}

	public int getCurrentPanel() {
		return currentPanel;
	}

	public void setVisibility(float value) {
		visibility = value;
	}

	public float getWidth() {
		return controlWidth;
	}

	public float getHeight() {
		return controlHeight;
	}

	public boolean clickedOnPageControl(MotionEvent event) {
		// Below 10 percent visibility, or with at most one panel, touches pass through even if
		// faint dots are still drawn.
		if(visibility < 10.0f || panelsCount <= 1) {
			return false;
		}
		float y = event.getY();
		float x = event.getX();

		if(x < positionX || x > positionX + controlWidth) {
			return false;
		}

		if(y < positionY || y > positionY + controlHeight) {
			return false;
		}
	
		return true;
	}

	public boolean isMovingLeft(MotionEvent event) {
		float x = event.getX();

		if(x < positionX) {
			return false;
		}

		// Left half of the strip, from positionX to its midpoint; y is not checked here, nor in
		// isMovingRight.
		if(x > positionX + controlWidth / 2.0f) {
			return false;
		}

		return true;
	}

	public boolean isMovingRight(MotionEvent event) {
		float x = event.getX();

		if(x < positionX + controlWidth / 2.0f) {
			return false;
		}

		if(x > positionX + controlWidth) {
			return false;
		}

		return true;
	}

	public void draw(Canvas canvas) {
		if(visibility == 0 || panelsCount <= 1) {
			return;
		}

		int width = canvas.getWidth();
		int height = canvas.getHeight();

		// touchMargin trims 20 percent from each side: a 1000 pixel canvas gives a 600 pixel
		// strip, centred by positionX below.
		controlWidth = width - 2.0f * touchMargin * width;
		controlHeight = size + 15;

		// As many dots as fit across the full width, capped at panelsCount.
		int visibleCount = (int)((float)width / size);
		visibleCount = visibleCount < panelsCount ? visibleCount : panelsCount;
		
		// visibleStartIndex is the highlighted dot: the current panel shifted by half the number
		// of hidden panels, then clamped to 0..visibleCount-1. With 20 panels, 12 visible and
		// current panel 10, it is 10 - 4 = 6.
		int visibleStartIndex = currentPanel - (panelsCount - visibleCount) / 2;
		if(visibleStartIndex < 0) {
			visibleStartIndex = 0;
		} else if(visibleStartIndex >= visibleCount) {
			visibleStartIndex = visibleCount - 1;
		}

		float visibleWidth = (float)visibleCount * size;
		float startPosition = ((float)width - visibleWidth) / 2.0f;

		// Dot centres sit half a slot below the top of the strip.
		float y = (float)height - controlHeight + (size / 2);

		// Visibility 50 gives alpha 127 on both paints.
		light.setAlpha((int)(255.0f * visibility / 100.0f));
		dark.setAlpha((int)(255.0f * visibility / 100.0f));
		for(int index = 0; index < visibleCount; index++) {
			float x = size * (float)index + startPosition + size / 2.0f;
			if(index == visibleStartIndex) {
				canvas.drawCircle(x, y,
						dotSize,
						light);
			} else {
				canvas.drawCircle(x, y,
						dotSize,
						dark);
			}
		}

		// Stored after drawing, for the next hit-tests.
		positionX = (width - controlWidth) / 2.0f;
		positionY = (float)height - controlHeight;
	}
}
