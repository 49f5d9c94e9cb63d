/*
 * Picks a square icon size for a panel grid from the screen size, read once at construction, and a
 * list of allowed sizes, and tells how many icons of that size fit across.
 */
package eu.evlavan.homer;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.util.ArrayList;

public class PanelScaler {

	public class IconSize {
		public int height;
		public int width;

		public IconSize(int width, int height) {
			this.width = width;
			this.height = height;
		}
	}

	private final Resources resources;
	private final int screenHeight;
	private final int screenWidth;

	public PanelScaler(Context context, Resources resources) {
		this.resources = resources;
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		screenHeight = metrics.heightPixels;
		screenWidth = metrics.widthPixels;
	}

	/**
	 * Starts from screen width per column, using height / 2.5 instead if fewer than 2.5 icons
	 * would fit vertically. The result is the last allowed size, in list order, not above that
	 * value, else the first; for example, 1080 px and 4 columns give 270, so 256 is chosen from
	 * 64, 128, 256.
	 */
	public IconSize getIconSize(int columnCount, int rowCount) {
		ArrayList<Integer> roundedSizes = resources.getRoundedSizes();
		int size = (int) ((double) screenWidth / columnCount);
		double countY = (double) screenHeight / (double) size;
		int round = size;
		if (roundedSizes.size() > 0) {
			round = roundedSizes.get(0);
		}
		if (countY < 2.5) {
			size = (int) (screenHeight / 2.5);
		}
		for (Integer roundedSize : roundedSizes) {
			if (size >= roundedSize) {
				round = roundedSize;
			}
		}
		IconSize iconSize = new IconSize(round, round);
		return iconSize;
	}

	/**
	 * Integer division drops any partial column.
	 */
	public int getColsCount(IconSize size) {
		return screenWidth / size.width;
	}

}
