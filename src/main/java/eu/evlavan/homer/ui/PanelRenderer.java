/*
 * Draws one panel's grid of cell icons onto a canvas, with a scroll offset, a title line and cell
 * labels that fade in with labelPercent from 0 to 100. It also maps touch points back to cells.
 * draw lays out the grid through makeCalculations when there is no icon size yet, after
 * setLabelHidden, or during a label fade. It then draws each cell's icon, value and label. Callers
 * and tweens move offsetX and offsetY, and baseXOffset shifts the whole panel sideways. Layout
 * fields are unset before the first draw, so getCellAtPosition returns null until then.
 */
package eu.evlavan.homer.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import eu.evlavan.homer.Cell;
import eu.evlavan.homer.Panel;
import eu.evlavan.homer.PanelScaler;
import eu.evlavan.homer.Resources;
import eu.evlavan.homer.UserSettings;
import eu.evlavan.homer.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

public class PanelRenderer {

	Panel panel;
	int surfaceWidth;
	int surfaceHeight;
	int contentHeight;
	SurfaceHolder holder;
	Resources resources;
	PanelScaler.IconSize iconSize;
	/**
	 * minYOffset is the lowest offsetY allowed, negative when content is taller than the surface;
	 * maxYOffset stays 0.
	 */
	int minYOffset;
	int maxYOffset;
	float offsetY = 0;
	float offsetX = 0;
	Context context;
	int resourceSize;
	/**
	 * Set by setLabelHidden so the next draw lays out again.
	 */
	boolean shoudRecalculate;
	/**
	 * Margins that centre the grid horizontally and, when it fits, vertically.
	 */
	int centeringXOffset;
	int centeringYOffset;
	int maxCols;
	Paint titlePaint = new Paint();
	Paint valuePaint = new Paint();
	Paint labelPaint = new Paint();
	Paint bigValuePaint = new Paint();
	Paint bigSupValuePaint = new Paint();
	Paint bigSubValuePaint = new Paint();
	int labelMargin;
	float scaledDensity;
	/**
	 * isLabelHidden is what layout and hit-testing use; newLabelHidden holds the pending value
	 * until makeCalculations copies it.
	 */
	boolean isLabelHidden;
	boolean newLabelHidden;
	int baseXOffset;
	private final static int LABEL_HEIGHT = 16;

	public PanelRenderer(Context context, Panel panel, Resources resources, int baseXOffset) {
		labelMargin = LABEL_HEIGHT;
		maxYOffset = 0;
		// Limits drawn and hit columns to 10 until layout sets the scaler's column count.
		maxCols = 10;
		this.context = context;
		this.resources = resources;
		this.baseXOffset = baseXOffset;
		this.panel = panel;

		DisplayMetrics displayMetric = context.getResources().getDisplayMetrics();
		scaledDensity = displayMetric.scaledDensity;

		titlePaint.setColor(0xffffffff);
		titlePaint.setTextSize(13 * scaledDensity);
		titlePaint.setAntiAlias(true);
		
		valuePaint.setColor(0xffcccccc);
		valuePaint.setAntiAlias(true);
		
		bigValuePaint.setColor(0xffcccccc);
		bigValuePaint.setAntiAlias(true);
		bigValuePaint.setFakeBoldText(true);
		bigValuePaint.setAlpha(196);
		
		bigSubValuePaint.setColor(0xffcccccc);
		bigSubValuePaint.setAntiAlias(true);
		bigSubValuePaint.setAlpha(196);
		
		bigSupValuePaint.setColor(0xffcccccc);
		bigSupValuePaint.setAntiAlias(true);
		bigSupValuePaint.setAlpha(196);
		
		labelPaint.setColor(0xffffffff);
		labelPaint.setTextSize(10 * scaledDensity);
		labelPaint.setAntiAlias(true);
	}

	public void setOffsetX(float offsetX) {
		this.offsetX = offsetX;
	}

	public float getOffsetX() {
		return offsetX;
	}

	public void changeOffsetXBy(float changeX) {
		offsetX += changeX;
	}

	public void changeOffsetYBy(float changeY) {
		offsetY += changeY;
	}

	public float getOffsetY() {
		return offsetY;
	}

	public void setOffsetY(float offsetY) {
		this.offsetY = offsetY;
	}

	public float getMaxOffsetY() {
		return maxYOffset;
	}

	public float getMinOffsetY() {
		return minYOffset;
	}

	public boolean isScrollable() {
		// Uses the heights from the last layout, where the surface excludes the header.
		if(contentHeight > surfaceHeight) {
			return true;
		}
		return false;
	}
	
	public void setLabelHidden(boolean isHidden) {
		newLabelHidden = isHidden;
		shoudRecalculate = true;
	}

	public Cell getCellAtPosition(float x, float y) {
		
		if(iconSize == null) {
			return null;
		}
		
		// Touches in the header band are skipped unless labels are hidden.
		int runningOffset = (int)(isLabelHidden ? 0 : PanelsView.HEADER_HEIGHT * scaledDensity);

		int col = (int)Math.floor((x - centeringXOffset) / iconSize.width);
		// Rows step by icon height plus the full label height. With 100 pixel icons, a 40 pixel
		// header, offsetY -50 and y 200: (200+50-40)/116 = 1.8, so row 1.
		int row = (int)Math.floor(((y - centeringYOffset) - offsetY - runningOffset) / (iconSize.height + (isLabelHidden ? 0 : LABEL_HEIGHT)));

		if(col < 0 || row < 0) {
			return null;
		}
		
		// Slots outside the grid or past maxCols never match.
		if(col >= panel.columnCount || row >= panel.rowCount || col >= maxCols) {
			return null;
		}

		// The first cell at that row and column wins; an empty slot gives null.
		for(Cell cell : panel.cells) {
			if(cell.cellRow == row && cell.cellColumn == col) {
				return cell;
			}
		}

		return null;
	}

	public void draw(Canvas canvas, float labelPercent) {


		if(panel.columnCount <= 0) {
			return;
		}

		// During a label fade, from 0 to 100 exclusive, layout repeats every frame because the
		// label margin changes.
		if(iconSize == null || shoudRecalculate == true || (labelPercent > 0 && labelPercent < 100)) {
			makeCalculations(canvas, labelPercent);
		}

		// Holds the list's lock and then each cell's lock while drawing, so code synchronizing on
		// the same objects waits for the frame.
		synchronized(panel.cells) {
			for(Cell cell: panel.cells) {
				if(cell.cellColumn < maxCols) {
					synchronized(cell) {
						drawCell(cell, cell.cellColumn, cell.cellRow, canvas, labelPercent);
					}
				}
			}
		}
	}

	public void drawPanelTitle(Canvas canvas, float labelPercent) {
		
		float w = titlePaint.measureText(panel.title);
		int centerX = (int)(canvas.getWidth()/2 - w/2);
		
		// The baseline is 13dp*(labelPercent/50-1): -13dp at 0, 0 at 50 and +13dp at 100, so the
		// title slides in with the labels.
		canvas.drawText(panel.title, baseXOffset+centerX + offsetX,
				13 * scaledDensity * (labelPercent / 50 - 1), titlePaint);
		if (UserSettings.getInstance(context).getBoolean("systemBar")) {
			// When the systemBar setting is on, the current time goes at the right edge and does
			// not move with offsetX.
			String formattedDate = new SimpleDateFormat("HH:mm").format(new Date());
			float timeWidth = titlePaint.measureText(formattedDate);
			canvas.drawText(formattedDate, canvas.getWidth() - timeWidth * 1.1f,
					13 * scaledDensity * ((labelPercent / 50) - 1), titlePaint);
		}
	}

	private void drawCell(Cell cell, int column, int row, Canvas canvas, float labelPercent) {
		
		// The image name is built from the type number and icon index at the size layout chose;
		// with no image, the whole cell is skipped.
		Bitmap cellImage = resources.getImageBitmap(cell.typeNumer + "." + cell.iconIndex + ".png", resourceSize);
		if(cellImage == null) {
			return;
		}

		int x = column * iconSize.width;
		// The label gap grows with labelPercent: row 2 with 100 pixel icons at 50 percent gives
		// 200 + 32*0.5 = 216.
		int y = (int)(row * iconSize.height + (row * LABEL_HEIGHT) * (labelPercent/100));
		int textYOffset = (int)(PanelsView.HEADER_HEIGHT * (labelPercent / 100) * scaledDensity);
		x += (int)(baseXOffset + centeringXOffset + offsetX);
		y += (int)(textYOffset + offsetY + centeringYOffset);

		// clip the top of the image so it does not overlap the title area
		Rect src = null;
		int targetY = y;
		// With textYOffset 40 and y 10, the source starts 30 pixels down the bitmap and is drawn
		// from y 40.
		if(targetY < textYOffset) {
			src = new Rect(0, textYOffset - targetY, cellImage.getWidth(), cellImage.getHeight());
			targetY = textYOffset;
		}

		// An icon scrolled wholly above the title area has top past bottom, so its icon, value and
		// label are all skipped.
		if(src == null || src.top <= src.bottom) {
			// The bottom uses the unclipped y, so the destination shrinks by the same amount as
			// the source.
			Rect dst = new Rect(x, targetY, x + cellImage.getWidth(), y + cellImage.getHeight());

			Paint mask = null;
			// Posting or editing cells are drawn at alpha 0xa0, about 63 percent.
			if(cell.isPosting() || cell.isEditing()) {
				mask = new Paint();
				mask.setAlpha(0xa0);
			}

			canvas.drawBitmap(cellImage, src, dst, mask);
			drawCellValue(cell, canvas, x, y);
			if(labelPercent > 0 && cell.cellDescription != null && cell.cellDescription.length() > 0) {
				float w = labelPaint.measureText(cell.cellDescription);
				int labelX = (int)(iconSize.width / 2 - w/2);
				int labelY = iconSize.height + 12;
				labelPaint.setAlpha((int)(255 * labelPercent / 100));
				canvas.drawText(cell.cellDescription, x + labelX, y + labelY, labelPaint);
			}
		}
	}

	private void drawCellValue(Cell cell, Canvas canvas, int x, int y) {
		// Style 1 shows small text near the top of the icon, style 2 a large split value; other
		// styles show no value.
		if(cell.style == 1) {
			String value = Utils.decodeCellValue(cell.displayValue);
			if (value != null && value.length() > 0)
			{
				// A 140 pixel icon gives 20 pixel text, with its baseline at 20 + 7 = 27.
				int size = iconSize.width / 7;
				int offsetX, offsetY;
	
				valuePaint.setTextSize(size);
				float w = valuePaint.measureText(value);
				offsetX = (int)((iconSize.width - w) / 2);
				offsetY = (int)(((double)size + (double)iconSize.height * 0.05));
	
				canvas.drawText(value, x + offsetX, y + offsetY, valuePaint);
			}
		} else if(cell.style == 2) {
			String value = Utils.decodeCellValue(cell.displayValue);
			if (value != null && value.length() > 0)
			{
				int size = iconSize.width / 3;
				int offsetX, offsetY;
	
				bigValuePaint.setTextSize(size);
				bigSubValuePaint.setTextSize(size/2.0f);
				bigSupValuePaint.setTextSize(size*0.7f);

				bigValuePaint.measureText(value);
				// split the value into integer part, first decimal digit and unit
				String unit = "" + value.charAt(value.length()-1);
				String shortValue;
				if (unit.compareTo("%") == 0) {
					shortValue = value.substring(0, value.length()-1);
				}
				else if (unit.compareTo("C") == 0) {
					shortValue = value.substring(0, value.length()-2);
				}
				else {
					shortValue = value;
					unit = "";
				}
				String decimal = "";
				if (shortValue.lastIndexOf(".") >= 0) {
					shortValue = shortValue.substring(0, shortValue.lastIndexOf("."));
					decimal += value.charAt(value.lastIndexOf(".") + 1);
				}
				String valueSup = "";
				String valueSub = "";
				// Without a recognised unit, both small parts stay empty and only the integer part
				// is drawn.
				if (unit != "") {
					if (unit.compareTo("C") == 0) {
						// The degree sign is raised by size/5 and placed one "." width after the
						// integer part.
						valueSup = "\u00b0";
					}
					if (decimal != "" && !decimal.equals("0")) {
						valueSub = "." + decimal;
					}
					else {
						valueSub = unit;
						if (valueSub.compareTo("C") == 0) {
							valueSub = " " + valueSub;
						}
					}
				}
				// Centring counts the integer part and the subscript, not the superscript.
				float w = bigValuePaint.measureText(shortValue) + bigSubValuePaint.measureText(valueSub);
				offsetX = (int)((iconSize.width - w) / 2);
				offsetY = (int)(((double)iconSize.height + (double)size * 0.8) / 2);
	
				float valueLength = bigValuePaint.measureText(shortValue);
				canvas.drawText(shortValue, x + offsetX, y + offsetY, bigValuePaint);
				canvas.drawText(valueSub, x + offsetX + valueLength, y + offsetY, bigSubValuePaint);
				canvas.drawText(valueSup, x + offsetX + valueLength + bigSubValuePaint.measureText("."), y + offsetY - size/5.0f, bigSupValuePaint);
			}
			else {
				// An empty value shows "---", centred the same way.
				int size = iconSize.width / 3;
				int offsetX, offsetY;
				value = "---";

				bigValuePaint.setTextSize(size);
				float w = bigValuePaint.measureText(value);
				offsetX = (int)((iconSize.width - w) / 2);
				offsetY = (int)(((double)iconSize.height + (double)size * 0.8) / 2);
	
				canvas.drawText(value, x + offsetX, y + offsetY, bigValuePaint);
			}
		}
	}

	private void makeCalculations(Canvas canvas, float labelPercent) {

		// The pending label state is applied here, so hit-testing matches the layout just made.
		isLabelHidden = newLabelHidden;
		// At labelPercent 50, the margin is 8 pixels per row.
		labelMargin = (int)(LABEL_HEIGHT * labelPercent / 100);

		// PanelScaler picks the icon size for the grid and how many columns fit; resources gives a
		// bitmap size available for that width.
		PanelScaler panelScaler = new PanelScaler(context, resources);
		iconSize = panelScaler.getIconSize(panel.columnCount, panel.rowCount);
		maxCols = panelScaler.getColsCount(iconSize);
		resourceSize = resources.getAvailableSize(iconSize.width);

		int runningOffset = (int)(PanelsView.HEADER_HEIGHT * scaledDensity);
		surfaceHeight = canvas.getHeight() - runningOffset;
		surfaceWidth = canvas.getWidth();

		contentHeight = iconSize.height * panel.rowCount + panel.rowCount * labelMargin;
		int oldIconHeight =  iconSize.height + labelMargin;
		float oldOffset = offsetY / oldIconHeight;

		int w = iconSize.width * (maxCols > panel.columnCount ? panel.columnCount : maxCols);
		centeringXOffset = (canvas.getWidth() - w) / 2;
		// A surface of 800 and content of 1000 give -200, allowing 200 pixels of scroll.
		minYOffset = surfaceHeight - contentHeight;

		if(contentHeight < surfaceHeight) {
			centeringYOffset = (surfaceHeight - contentHeight) / 2;
		} else {
			centeringYOffset = 0;
		}

		offsetY = (iconSize.height + labelMargin) * oldOffset;
		// An offset past the bottom limit snaps to minYOffset when the content overflows, or to 0
		// when it fits.
		if(offsetY < minYOffset) {
			offsetY = minYOffset < 0 ? minYOffset : 0;
		}
		shoudRecalculate = false;
	}
}
