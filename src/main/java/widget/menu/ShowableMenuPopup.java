/*
 * Minimal popup interface: show, dismiss, visibility check and access to the list.
 */
package widget.menu;

import android.widget.ListView;

public interface ShowableMenuPopup {
    void dismiss();

    ListView getListView();

    boolean isShowing();

    void show();
}
