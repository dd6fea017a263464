package widget.menu;

import android.content.Context;
import android.graphics.Rect;
import android.os.Parcelable;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.PopupWindow;

import androidx.appcompat.view.menu.MenuAdapter;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.view.menu.MenuPresenter;
import androidx.appcompat.view.menu.MenuView;

/**
 * Base of the menu popups (appcompat's MenuPopup, which is package-private there): a popup list
 * of a menu that is also a presenter of that menu. A tap on a row performs that row's item.
 */
public abstract class BaseMenuPopup implements ShowableMenuPopup, MenuPresenter, AdapterView.OnItemClickListener {

    /** Where the popup's enter and exit transitions start from; null for the anchor. */
    public Rect epicenterBounds;

    public abstract void setForceShowIcon(boolean forceShow);

    public abstract void addMenu(MenuBuilder menu);

    public abstract void setGravity(int dropDownGravity);

    public abstract void setAnchorView(View anchor);

    public abstract void setHorizontalOffset(int x);

    public abstract void setVerticalOffset(int y);

    public abstract void setShowTitle(boolean showTitle);

    public abstract void setOnDismissListener(PopupWindow.OnDismissListener listener);

    /** A popup is bound to its menu when it is built, so nothing is left to do here. */
    @Override
    public void initForMenu(Context context, MenuBuilder menu) {
    }

    @Override
    public MenuView getMenuView(ViewGroup root) {
        // Rows are built by the popup's own list, so presenters must not ask it for a menu view.
        throw new UnsupportedOperationException("MenuPopups manage their own views");
    }

    @Override
    public boolean expandItemActionView(MenuBuilder menu, MenuItemImpl item) {
        // Popup rows have no action views to expand, so the menu handles none here.
        return false;
    }

    @Override
    public boolean collapseItemActionView(MenuBuilder menu, MenuItemImpl item) {
        return false;
    }

    @Override
    public int getId() {
        // A single id for every popup. Nothing here looks popups up by id.
        return 0;
    }

    /** A popup keeps no state across a configuration change. */
    @Override
    public Parcelable onSaveInstanceState() {
        return null;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ListAdapter outerAdapter = (ListAdapter) parent.getAdapter();
        // The outer adapter may wrap the menu adapter with a header row; its position counts that
        // row, so the item is taken from the outer adapter.
        ListAdapter inner = outerAdapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) outerAdapter).getWrappedAdapter() : outerAdapter;
        ((MenuAdapter) inner).getAdapterMenu().performItemAction((MenuItem) outerAdapter.getItem(position), this, 0);
    }

    /**
     * Width of the widest row, measured unconstrained, but at most maxAllowedWidth.
     */
    public static int measureMenuWidth(MenuAdapter adapter, Context context, int maxAllowedWidth) {
        int maxWidth = 0;
        View itemView = null;
        int itemType = 0;
        // Only a parent for inflating rows. It is never attached or shown.
        ViewGroup parent = new FrameLayout(context);
        // Unspecified in both directions, so each row reports its natural width.
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int count = adapter.getCount();
        // An empty adapter gives 0.
        for (int i = 0; i < count; i++) {
            // A row view is reused only for rows of the same view type.
            int positionType = adapter.getItemViewType(i);
            // itemType starts at 0, so the first row is always measured from a fresh view.
            if (positionType != itemType) {
                itemType = positionType;
                itemView = null;
            }
            itemView = adapter.getView(i, itemView, parent);
            itemView.measure(spec, spec);
            int itemWidth = itemView.getMeasuredWidth();
            // Stops at the first row that reaches the cap. For example, with a cap of 300 and rows
            // of 120 and 310, the result is 300 and later rows are never measured.
            if (itemWidth >= maxAllowedWidth) {
                return maxAllowedWidth;
            }
            maxWidth = Math.max(maxWidth, itemWidth);
        }
        return maxWidth;
    }

    /** True when a visible item of the menu has an icon, so rows keep room for icons. */
    public static boolean shouldPreserveIconSpacing(MenuBuilder menu) {
        int count = menu.size();
        for (int i = 0; i < count; i++) {
            MenuItem childItem = menu.getItem(i);
            // Hidden items with icons do not count, and an empty menu gives false.
            if (childItem.isVisible() && childItem.getIcon() != null) {
                return true;
            }
        }
        return false;
    }
}
