/*
 * An ImageView that draws a small value badge in the upper-left corner of its icon, as dark text
 * on a translucent white rounded rectangle. The caller sets the text with setCellValue and the
 * icon size with setIconSize. A size must be set before a non-empty value is drawn, because onDraw
 * reads iconSize for every measurement.
 */
package eu.evlavan.homer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CellImage extends ImageView {
    private final Paint textPaint = new Paint();
    private final Paint backgroundPaint = new Paint();

    private RectF rectangle;

    private PanelScaler.IconSize iconSize;
    private String cellValue;

    public CellImage(Context context, final AttributeSet attrs) {
        super(context, attrs);
        textPaint.setColor(0xFF222222);
        textPaint.setAntiAlias(true);

        backgroundPaint.setColor(0xB0FFFFFF);
        backgroundPaint.setAntiAlias(true);

        rectangle = new RectF();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // A null or empty value draws only the image and no badge.
        if ((cellValue == null) || (cellValue.length() <= 0))
            return;

        int xPos;
        int yPos;

        // All geometry scales with the icon. For width and height 100, the font size is 20, the
        // text baseline sits at x=7, y=26, and the padding is 4.
        float fontSize = iconSize.width/5;
        xPos = 2 + (int)(0.05*iconSize.width);
        yPos = (int)fontSize + (int)(0.06*iconSize.height);
        int yMargin = (int)(fontSize*0.2);
        textPaint.setTextSize(fontSize);
        float sizeOfText = textPaint.measureText(cellValue);
        // The box runs from the ascent line (baseline minus font size) to twice the padding below
        // the baseline, and is the measured text width plus the padding on each side.
        rectangle.set(xPos, yPos-fontSize, xPos+sizeOfText+yMargin*2, yPos+yMargin*2);
        canvas.drawRoundRect(rectangle, (int)(iconSize.width * 0.07), (int)(iconSize.width * 0.07), backgroundPaint);
        // The text starts one padding in from the box's left edge, and the corner radius is 7% of
        // the icon width.
        canvas.drawText(cellValue, xPos+yMargin, yPos, textPaint);
    }

    public void setCellValue(String value) {
        cellValue = value;
    }

    public void setIconSize(PanelScaler.IconSize value) {
        iconSize = value;
    }
}
