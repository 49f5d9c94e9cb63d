package eu.evlavan.homer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import eu.evlavan.homer.Cell;
import eu.evlavan.homer.Panel;
import eu.evlavan.homer.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Which cell a touch falls on, as PanelRenderer lays a panel out on a 320 x 379 surface: 100 px
 * icons for three columns, a 16 px label under each row and an 18 px header while labels show.
 */
@RunWith(RobolectricTestRunner.class)
public class PanelRendererTest {

    @Test
    public void aTouchFindsTheCellWhoseIconOrLabelItFallsOn() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Panel panel = new Panel();
        panel.columnCount = 3;
        panel.rowCount = 2;
        for (int i = 0; i < 6; i++) {
            Cell cell = new Cell();
            cell.objectId = "C" + i % 3 + i / 3;
            cell.cellColumn = i % 3;
            cell.cellRow = i / 3;
            cell.typeNumer = "1";
            cell.iconIndex = "0";
            panel.cells.add(cell);
        }
        PanelRenderer renderer = new PanelRenderer(activity, panel, new Resources(activity), 0);
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 379, Bitmap.Config.ARGB_8888));

        // Columns from x 10, rows from y 64 + 18, each 100 + 16 high.
        renderer.draw(canvas, 100);
        assertEquals("C11", renderer.getCellAtPosition(160, 248).objectId);
        assertEquals("C20", renderer.getCellAtPosition(309, 195).objectId);
        assertNull(renderer.getCellAtPosition(5, 248));
        assertNull(renderer.getCellAtPosition(160, 75));
        assertNull(renderer.getCellAtPosition(160, 316));

        // Labels hidden: no header or label rows, so the grid is 200 high from y 80.
        renderer.setLabelHidden(true);
        renderer.draw(canvas, 0);
        assertEquals("C01", renderer.getCellAtPosition(60, 185).objectId);
        assertNull(renderer.getCellAtPosition(60, 285));
    }

    /** Nine columns on a 350 px wide screen: 40 px icons, of which eight columns fit and are drawn. */
    @Test
    @Config(qualifiers = "w350dp-h470dp")
    public void aTouchBesideTheLastDrawnColumnFindsNoCell() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Panel panel = new Panel();
        panel.columnCount = 9;
        panel.rowCount = 1;
        for (int i = 0; i < 9; i++) {
            Cell cell = new Cell();
            cell.objectId = "C" + i;
            cell.cellColumn = i;
            cell.typeNumer = "1";
            cell.iconIndex = "0";
            panel.cells.add(cell);
        }
        PanelRenderer renderer = new PanelRenderer(activity, panel, new Resources(activity), 0);
        renderer.draw(new Canvas(Bitmap.createBitmap(350, 379, Bitmap.Config.ARGB_8888)), 100);

        // Columns from x 15, 40 px each; the row from y 152 + 18.
        assertEquals("C7", renderer.getCellAtPosition(330, 190).objectId);
        assertNull(renderer.getCellAtPosition(345, 190));
    }
}
