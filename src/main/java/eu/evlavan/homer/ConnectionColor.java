/*
 * A palette of ten connection colours, with a parallel array of string resources naming the colour
 * at each matching index.
 */
package eu.evlavan.homer;

import android.graphics.Color;

import com.fif.fhomeradio.R;

public class ConnectionColor
{
    public static final int [] Colors = new int [] {
            Color.rgb(68, 152, 78),   // green
            Color.rgb(210, 127, 30),  // orange
            Color.rgb(179, 45, 35),   // red
            Color.rgb(206, 56, 148),  // pink
            Color.rgb(160, 210, 25),  // yellow
            Color.rgb(155, 66, 230),  // purple
            Color.rgb(196, 196, 196), // white
            Color.rgb(66, 77, 230),   // violet
            Color.rgb(66, 230, 182),  // mint
            Color.rgb(83, 83, 83)     // gray
    };

    public static final int[] ColorNames = {
            R.string.colorGreen,
            R.string.colorOrange,
            R.string.colorRed,
            R.string.colorPink,
            R.string.colorYellow,
            R.string.colorPurple,
            R.string.colorWhite,
            R.string.colorViolet,
            R.string.colorMint,
            R.string.colorGray
    };

    public static int getByIndexRotator(int value) {
        // For non-negative values this is value modulo 10, since value / Colors.length is already
        // integer division. For example, 13 gives 13 - 1*10 = 3 and 27 gives 27 - 2*10 = 7.
        return (int)(value - Math.floor(value / Colors.length) * Colors.length);
    }
}
