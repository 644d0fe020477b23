// Stand-in for miuix.view.SearchActionMode (MIUI appcompat library): an action mode that puts a search input over the page.
package miuix.view;

import android.view.ActionMode;
import android.view.View;
import android.widget.EditText;

public interface SearchActionMode {
    /** A callback of this type makes the activity start a search mode. */
    interface Callback extends ActionMode.Callback {
    }

    /** The view the search input takes the place of while searching. */
    void setAnchorView(View view);

    /** The view that moves along when the search input comes and goes. */
    void setAnimateView(View view);

    EditText getSearchInput();
}
