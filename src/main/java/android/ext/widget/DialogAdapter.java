/*
 * Builds an ArrayAdapter on the given context wrapped in a ContextThemeWrapper with R.style.Theme,
 * so rows it inflates take that theme.
 */
package android.ext.widget;

import android.content.Context;
import android.view.ContextThemeWrapper;

import com.solvarex.sportsrep.R;

import java.util.ArrayList;

public class DialogAdapter<T> extends ArrayAdapter<T> {

    public DialogAdapter(Context context, int recourse) {
        this(context, recourse, null);
    }

    public DialogAdapter(Context context, int recourse, ArrayList<T> items) {
        super(new ContextThemeWrapper(context, R.style.Theme), recourse, items);
    }
}
