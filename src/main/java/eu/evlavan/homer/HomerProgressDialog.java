package eu.evlavan.homer;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;

/**
 * A ProgressDialog whose percent and "current/max" texts are shown or hidden by the two View
 * visibilities given, e.g. (VISIBLE, GONE) keeps the percent and hides the number.
 */
public class HomerProgressDialog extends ProgressDialog {

    public HomerProgressDialog(Context context, int percentVisibility, int numberVisibility) {
        super(context);
        if (percentVisibility != View.VISIBLE)
            setProgressPercentFormat(null);
        if (numberVisibility != View.VISIBLE)
            setProgressNumberFormat(null);
    }
}
