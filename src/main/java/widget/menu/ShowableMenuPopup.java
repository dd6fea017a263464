package widget.menu;

import compat.MenuListView;

/**
 * Minimal contract for a menu popup: show, hide, query state and reach its list view.
 */
public interface ShowableMenuPopup {
    void dismiss();

    MenuListView getListView();

    boolean isShowing();

    void show();
}
