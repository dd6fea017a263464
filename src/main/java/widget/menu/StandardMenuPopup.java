/*
 * Shows one MenuBuilder as a modal dropdown list anchored to a view, through a MenuPopupWindow.
 * The constructor registers the popup as the menu's presenter, so menu changes arrive in
 * updateMenuView and menu closes arrive in onCloseMenu. show() attaches layout and attach-state
 * listeners to the anchor, measures the width once and opens the window. onDismiss() removes those
 * listeners and marks the instance dismissed, and after that show() throws. Picking a submenu
 * closes this popup and opens the submenu through a MenuPopupHelper.
 */
package widget.menu;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuAdapter;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.view.menu.MenuPresenter;
import androidx.appcompat.view.menu.SubMenuBuilder;
import androidx.appcompat.widget.MenuPopupWindow;

/**
 * 标准下拉菜单弹窗
 * 实现接口：PopupWindow.OnDismissListener、View.OnKeyListener
 */
public final class StandardMenuPopup extends BaseMenuPopup implements PopupWindow.OnDismissListener, View.OnKeyListener {

    // ==================== 常量 ====================

    /** 菜单项布局资源ID */
    private static final int MENU_LAYOUT_RES = 2131492883;

    // ==================== 核心成员 ====================

    /** 关联的 MenuBuilder（菜单数据） */
    public final MenuBuilder menu;

    /** 菜单项适配器 */
    public final MenuAdapter adapter;

    /** 样式资源 */
    public final int defStyleAttr;
    /**
     * The submenu popup reuses both style values, so it matches this one's look.
     */
    public final int defStyleRes;

    /** 弹窗窗口 */
    public final MenuPopupWindow popup;

    /** 是否溢出模式（强制使用溢出菜单样式） */
    public final boolean forceOverflow;

    /** 上下文 */
    public final Context context;

    /** 宽度（用于测量） */
    public final int popupWidth;

    /** 弹窗是否已关闭 */
    public boolean dismissed;

    /** 锚点视图（触发菜单的视图） */
    public View anchorView;
    /**
     * Anchor captured by show(). onDismiss and onSubMenuSelected use this field, so a later
     * setAnchorView call does not change cleanup for a popup that is already open.
     */
    public View attachedView;

    /** 弹出位置 */
    public int gravity = Gravity.NO_GRAVITY;

    /** 菜单回调 */
    public MenuPresenter.Callback callback;

    /** ViewTreeObserver（用于监听全局布局变化） */
    public ViewTreeObserver treeObserver;

    /** 内容布局是否已测量宽度 */
    public boolean measured;
    /**
     * Cached width, reused until updateMenuView clears measured.
     */
    public int measuredWidth;

    /** 是否显示标题 */
    public boolean showTitle;
    /** 全局布局监听器 */
    public final PopupLayoutListener layoutListener = new PopupLayoutListener(1, this);
    /** 附着布局变化监听器 */
    public final AnchorDetachListener attachListener = new AnchorDetachListener(3, this);


    /** 关闭监听器 */
    public PopupWindow.OnDismissListener onDismissListener;

    // ==================== 构造方法 ====================

    /**
     * 创建标准菜单弹窗
     *
     * @param defStyleAttrRes 样式属性
     * @param defStyleRes     样式资源
     * @param context         上下文
     * @param anchorView      锚点视图
     * @param menu            菜单数据
     * @param forceOverflow   是否强制溢出模式
     */
    public StandardMenuPopup(int defStyleAttrRes, int defStyleRes, Context context, View anchorView, MenuBuilder menu, boolean forceOverflow) {
        this.context = context;
        this.menu = menu;
        this.forceOverflow = forceOverflow;
        LayoutInflater inflater = LayoutInflater.from(context);
        this.adapter = new MenuAdapter(menu, inflater, forceOverflow, MENU_LAYOUT_RES);
        this.defStyleAttr = defStyleAttrRes;
        this.defStyleRes = defStyleRes;
        Resources res = context.getResources();
        // The width limit is half the screen width or the dimension resource, whichever is larger.
        // For example, a 1080 px wide screen gives 540 unless the dimension is wider.
        this.popupWidth = Math.max(res.getDisplayMetrics().widthPixels / 2, res.getDimensionPixelSize(2131165207));
        this.anchorView = anchorView;
        this.popup = new MenuPopupWindow(context, null, defStyleAttrRes, defStyleRes);
        // Registration makes the menu call back into updateMenuView and onCloseMenu.
        menu.addMenuPresenter(this, context);
    }

    // ==================== 公共访问方法 ====================

    /**
     * 判断菜单是否正在显示
     */
    @Override
    public boolean isShowing() {
        // Both checks are needed: after onDismiss, dismissed stays true even if the window state
        // lags behind.
        return !dismissed && popup.isShowing();
    }

    /**
     * 始终返回 false
     */
    @Override
    public boolean flagActionItems() {
        // No items are split out as action items; all of them stay in the list.
        return false;
    }

    /**
     * 关联菜单（无操作）
     *
     * @param menuBuilder 菜单数据
     */
    @Override
    public void addMenu(MenuBuilder menuBuilder) {}

    // ==================== MenuPresenter 实现 ====================

    /**
     * 菜单关闭回调
     *
     * @param closingMenu 释放菜单
     * @param allMenusAreClosing 是否关闭所有子菜单（是否由用户主动关闭菜单）
     */
    @Override
    public void onCloseMenu(MenuBuilder closingMenu, boolean allMenusAreClosing) {
        // Closes of any other menu are ignored; only this popup's own menu dismisses it.
        if (closingMenu != this.menu) {
            return;
        }
        // The window is dismissed before the callback is told, so the callback sees the popup
        // already closed.
        dismiss();
        if (callback != null) {
            callback.onCloseMenu(closingMenu, allMenusAreClosing);
        }
    }

    /**
     * 菜单项或内容变化回调
     */
    @Override
    public void updateMenuView(boolean cleared) {
        // Clearing the flag makes the next show() measure the width again from the changed items.
        measured = false;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    // ==================== ShowableMenuPopup 实现 ====================

    /**
     * 关闭弹窗
     */
    @Override
    public void dismiss() {
        // Calling it while not showing does nothing. popup.dismiss() in turn calls onDismiss,
        // through the listener set in show().
        if (isShowing()) {
            popup.dismiss();
        }
    }

    /**
     * 获取弹窗的 ListView
     */
    @Override
    public ListView getListView() {
        return this.popup.getListView();
    }

    /**
     * 显示弹窗
     */
    @Override
    public void show() {
        // A second show() while the popup is visible is ignored rather than re-adding listeners.
        if (isShowing()) {
            return;
        }
        // Instances are single-use: dismissed is set in onDismiss and never reset.
        if (dismissed) {
            throw new IllegalStateException("StandardMenuPopup cannot be used without an anchor");
        }
        View anchor = anchorView;
        if (anchor == null) {
            throw new IllegalStateException("StandardMenuPopup cannot be used without an anchor");
        }
        attachedView = anchor;
        popup.setOnDismissListener(this);
        MenuPopupWindow d0 = popup;
        d0.setOnItemClickListener(this);
        d0.setModal(true);

        View parentView = attachedView;
        // treeObserver is null before the first show and is reset in onDismiss, so the layout
        // listener is added once per showing.
        boolean firstObserver = treeObserver == null;
        treeObserver = parentView.getViewTreeObserver();
        if (firstObserver) {
            treeObserver.addOnGlobalLayoutListener(layoutListener);
        }
        // show() runs past the earlier checks only while not showing and not dismissed, so this
        // listener is registered once per instance and removed in onDismiss.
        parentView.addOnAttachStateChangeListener(attachListener);
        d0.setAnchorView(parentView);
        d0.setDropDownGravity(gravity);
        if (!measured) {
            measuredWidth = BaseMenuPopup.measureMenuWidth(adapter, context, popupWidth);
            measured = true;
        }
        d0.setContentWidth(measuredWidth);
        // Mode 2 is PopupWindow.INPUT_METHOD_NOT_NEEDED, so the list does not interact with the
        // soft keyboard.
        d0.setInputMethodMode(2);
        Rect rect = epicenterBounds;
        // The bounds are copied, so later changes to epicenterBounds do not move an open popup.
        d0.setEpicenterBounds(rect != null ? new Rect(rect) : null);
        // The first show() creates the ListView, so the key listener and the header can be
        // attached. The second show() below applies the adapter.
        d0.show();
        ListView listView = d0.getListView();
        listView.setOnKeyListener(this);
        // A header is added only when titles are enabled and the menu has a title. It is added
        // disabled and not selectable, so clicks skip it.
        if (showTitle) {
            MenuBuilder menuBuilder = menu;
            if (menuBuilder.getHeaderTitle() != null) {
                // 菜单标题头布局
                FrameLayout frameLayout = (FrameLayout) LayoutInflater.from(context).inflate(2131492882, listView, false);
                TextView textView = (TextView) frameLayout.findViewById(android.R.id.title);
                if (textView != null) {
                    textView.setText(menuBuilder.getHeaderTitle());
                }
                frameLayout.setEnabled(false);
                listView.addHeaderView(frameLayout, null, false);
            }
        }
        // The header is added to the list before the adapter is set.
        d0.setAdapter(adapter);
        d0.show();
    }

    // ==================== 子菜单 ====================

    /**
     * 设置显示的子菜单
     *
     * @param subMenu 子菜单
     * @return 是否成功显示
     */
    @Override
    public boolean onSubMenuSelected(SubMenuBuilder subMenu) {
        // A submenu with no visible items is not opened, and the parent stays open.
        if (!subMenu.hasVisibleItems()) {
            return false;
        }

        View anchor = attachedView;
        // 创建子菜单弹窗
        MenuPopupHelper submenuPopup = new MenuPopupHelper(context, subMenu, anchor, forceOverflow, defStyleAttr, defStyleRes);
        // 设置菜单回调
        MenuPresenter.Callback cb = callback;
        submenuPopup.setPresenterCallback(cb);
        // 设置图标间距
        boolean preserveIconSpacing = BaseMenuPopup.shouldPreserveIconSpacing(subMenu);
        submenuPopup.setForceShowIcon(preserveIconSpacing);
        submenuPopup.setOnDismissListener(onDismissListener);

        // 移交关闭监听器给子菜单
        onDismissListener = null;

        // 关闭父菜单
        menu.close(false);

        // 计算位置调整
        MenuPopupWindow d0 = popup;
        int horizontalOffset = d0.getHorizontalOffset();
        int verticalOffset = d0.getVerticalOffset();
        int absoluteGravity = Gravity.getAbsoluteGravity(gravity, anchorView.getLayoutDirection());
        // The mask 7 keeps the horizontal gravity and 5 is Gravity.RIGHT. For right-aligned menus
        // the submenu shifts by the anchor's width: with offset 0 and a 200 px anchor it opens at
        // 200.
        if ((absoluteGravity & 7) == 5) {
            horizontalOffset += anchorView.getWidth();
        }

        // 显示子菜单
        if (!submenuPopup.tryShow(horizontalOffset, verticalOffset)) {
            return false;
        }

        // 通知回调
        MenuPresenter.Callback submenuCallback = callback;
        if (submenuCallback != null) {
            submenuCallback.onOpenSubMenu(subMenu);
        }
        return true;
    }

    // ==================== 设置方法 ====================

    /**
     * 设置菜单回调
     *
     * @param callback 菜单回调
     */
    @Override
    public void setCallback(MenuPresenter.Callback callback) {
        this.callback = callback;
    }

    /**
     * 设置锚点视图
     *
     * @param anchorView 锚点视图
     */
    @Override
    public void setAnchorView(View anchorView) {
        this.anchorView = anchorView;
    }

    /**
     * 设置弹窗关闭监听器
     *
     * @param onDismissListener 关闭监听器
     */
    @Override
    public void setOnDismissListener(PopupWindow.OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    /**
     * 设置适配器是否保留图标间距
     *
     * @param checkable 是否保留图标间距
     */
    @Override
    public void setForceShowIcon(boolean checkable) {
        adapter.setForceShowIcon(checkable);
    }

    /**
     * 设置是否显示标题
     *
     * @param showTitle 是否显示标题
     */
    @Override
    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    /**
     * 设置弹出位置
     *
     * @param gravity 位置对齐方式
     */
    @Override
    public void setGravity(int gravity) {
        // Stored only: it takes effect at the next show() and in the submenu offset calculation.
        this.gravity = gravity;
    }

    /**
     * 设置水平偏移
     *
     * @param offset 水平偏移量
     */
    @Override
    public void setHorizontalOffset(int offset) {
        // Unlike gravity, offsets go straight to the window.
        this.popup.setHorizontalOffset(offset);
    }

    /**
     * 设置垂直偏移
     *
     * @param offset 垂直偏移量
     */
    @Override
    public void setVerticalOffset(int offset) {
        this.popup.setVerticalOffset(offset);
    }

    // ==================== PopupWindow.OnDismissListener 实现 ====================

    /**
     * 弹窗关闭回调
     */
    @Override
    public void onDismiss() {
        // Marks the instance as done, then closes the whole menu, including any submenus.
        dismissed = true;
        menu.close(true);
        ViewTreeObserver v = treeObserver;
        if (v != null) {
            // An observer can go stale when the view tree changes, so a live one is fetched from
            // the anchor before the listener is removed.
            if (!v.isAlive()) {
                v = attachedView.getViewTreeObserver();
            }
            v.removeGlobalOnLayoutListener(layoutListener);
            treeObserver = null;
        }
        View anchor = attachedView;
        // attachedView is set because this listener is only installed by show().
        anchor.removeOnAttachStateChangeListener(attachListener);
        PopupWindow.OnDismissListener onDismissListener = this.onDismissListener;
        if (onDismissListener != null) {
            // The outside listener is told last. It is null here if a submenu took it over.
            onDismissListener.onDismiss();
        }
    }

    // ==================== View.OnKeyListener 实现 ====================

    /**
     * 按键事件处理
     * - KEYCODE_MENU（松开菜单键）：关闭弹窗
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only the release of the Menu key closes the list; every other key returns false so the
        // ListView handles it.
        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_MENU) {
            dismiss();
            return true;
        }
        return false;
    }
}
