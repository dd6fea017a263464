package ui.compat;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.location.LocationManager;
import android.os.Build;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.D_2;

import com.pelterio.tool.printer.R;
import com.pelterio.tool.printer.ui.page.SettingAppLangActivity;

import java.util.Iterator;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import actionbar.MenuActionHandler;
import app.bluetooth.ConnectionEvent;
import app.printer.page.DeviceState;
import app.printer.page.NetPrinterFragment;
import app.printer.page.UsbPrinterFragment;
import app.printer.page.UsbSerialFragment;
import app.util.AbstractHelper;
import app.util.ConnStatus;
import app.util.LocaleHelper;
import app.util.SelectionListener;
import coordinator.CoordinatorLayoutParams;
import core.PermissionHelper;
import events.ActivityTracker;
import tasks.UpdateRunnable;
import usb.glprinter.UsbDeviceEntry;
import viewcompat.InsetsImpl;
import viewcompat.InsetsListener;
import viewcompat.ViewHelper;
import viewcompat.WindowInsetsWrapper;
import widget.menu.MenuBuilder;
import widget.menu.MenuPresenterCallback;

/**
 * Each method casts target to a different type, so one instance only works with the methods
 * matching the object it was built with; any other call throws ClassCastException.
 */
public class BluetoothDeviceHolder implements MenuPresenterCallback, ViewCallback, SelectionListener, InsetsListener {
  public static boolean hasBluetoothConnectPermission(Context context) {
    // The BLUETOOTH_CONNECT and BLUETOOTH_SCAN runtime permissions exist only from API 31, so
    // older releases report them as granted.
    if (Build.VERSION.SDK_INT < 31) return true;
    return PermissionHelper.checkPermission(context, "android.permission.BLUETOOTH_CONNECT") == 0;
  }

  public static boolean hasBluetoothScanPermission(Context context) {
    if (Build.VERSION.SDK_INT < 31) return true;
    return PermissionHelper.checkPermission(context, "android.permission.BLUETOOTH_SCAN") == 0;
  }

  public static boolean isLocationEnabled(Context context) {
    // With no location service this reports false; otherwise either the GPS or the network
    // provider being on is enough.
    LocationManager lm = (LocationManager) context.getSystemService("location");
    if (lm == null) return false;
    return lm.isProviderEnabled("gps") || lm.isProviderEnabled("network");
  }

  public Object target;

  public BluetoothDeviceHolder(Object obj) {
    this.target = obj;
  }

  public BluetoothDeviceHolder() {
  }

  @Override // widget.menu.MenuPresenterCallback
  public void onMenuChanged(MenuBuilder menuBuilder) {
    MenuPresenterCallback panelMenuPresenterCallback = ((ActionMenuView) this.target).v;
    if (panelMenuPresenterCallback != null) {
      panelMenuPresenterCallback.onMenuChanged(menuBuilder);
    }
  }

  @Override // widget.menu.MenuPresenterCallback
  public boolean onMenuItemSelected(MenuBuilder menuBuilder, MenuItem menuItem) {
    MenuHolder onMenuItemClickListener = ((ActionMenuView) this.target).A;
    if (onMenuItemClickListener != null) {
      Toolbar toolbar = ((ToolbarHolder) onMenuItemClickListener).toolbar;
      // The copy-on-write list iterates over a snapshot, so callbacks added or removed meanwhile
      // cannot break the loop.
      Iterator<D_2> it = ((CopyOnWriteArrayList<D_2>) toolbar.G.callbacks).iterator();
      boolean z = false;
      while (true) {
        if (it.hasNext()) {
          // The first callback whose check returns true marks the item handled, and the window
          // callback is skipped.
          if (it.next().a.o()) {
            z = true;
            break;
          }
        } else {
          break;
        }
      }
      if (!z) {
        MenuCallbackHolder onMenuItemClickListener2 = toolbar.I;
        // Feature id 0 is the options-panel feature; with no holder set the item counts as
        // unhandled.
        if (onMenuItemClickListener2 != null ? ((MenuActionHandler) onMenuItemClickListener2).actionBar.windowCallback.onMenuItemSelected(0, menuItem) : false) {
          return true;
        }
        return false;
      }
      return true;
    }
    return false;
  }

  @Override // ui.compat.ViewCallback
  public void onStatusChanged(int i) {
  }

  public void updateConnectionState(int status, UsbDeviceEntry entry, String reason) {
    UsbPrinterFragment fragment = (UsbPrinterFragment) this.target;
    // When T() is false, nothing is changed, neither views nor the shared device state.
    if (!fragment.T()) {
      Objects.toString(fragment.g());
      return;
    }

    ConnStatus connStatus;
    // Only status 3 is treated as connected; every other value, unknown ones included, takes the
    // disconnected path below.
    if (status == 3) {
      ActivityTracker.eventBus.post(new ConnectionEvent(2));
      fragment.statusView.setConnStatus(ConnStatus.CONN);
      fragment.statusView.setDeviceText(R.string.usb);
      connStatus = ConnStatus.CONN;
      // The shared device state is updated together with the status view so both report the same
      // connection.
      DeviceState.DEFAULT.connStatus = connStatus;
      DeviceState.DEFAULT.deviceName = fragment.m(R.string.usb);
      if (entry != null) {
        String prodName = entry.device.getDeviceName();
        // Device names starting with "/dev", such as "/dev/bus/usb/001/002", leave the "usb" label
        // in place.
        if (!AbstractHelper.isBlank(prodName) && !prodName.startsWith("/dev")) {
          fragment.statusView.setDeviceText(prodName);
        }
      }
      // 0 is VISIBLE and 4 is INVISIBLE, so the hidden button still keeps its layout space.
      fragment.disconnectBtn.setVisibility(0);
      fragment.connectBtn.setVisibility(4);
      return;
    }
    fragment.statusView.setConnStatus(ConnStatus.DISCONN);

    connStatus = ConnStatus.DISCONN;
    DeviceState.DEFAULT.connStatus = connStatus;
    DeviceState.DEFAULT.deviceName = fragment.m(R.string.usbfail);
    fragment.connectBtn.setVisibility(0);
    fragment.disconnectBtn.setVisibility(4);
    if (status == 5) {
      fragment.m(R.string.no_receive_data);
    } else {
      if (status == 6) {
        fragment.m(R.string.offline_mode_or_no_serial_no);
      } else {
        if (status == 4) {
          fragment.m(R.string.first_permission);
        } else if (status == 2 && !"click_disconn".equalsIgnoreCase(reason)) {
          fragment.m(R.string.permission_denied);
        }
      }
    }
  }

  public void onUsbDeviceChanged(UsbDevice usbDevice, boolean attached) {
    if (usbDevice != null) {
      usbDevice.getDeviceName();
    }
    UsbSerialFragment fragment = (UsbSerialFragment) this.target;
    // Attaching opens the port; detaching only shows a toast and leaves the port as it is.
    if (attached) {
      fragment.openPort();
    } else {
      AbstractHelper.showToast(fragment.g(), fragment.m(R.string.before_open_devicemgr));
    }
  }

  public void scheduleUpdate(String reason, int status) {
    NetPrinterFragment fragment = (NetPrinterFragment) this.target;
    if (!fragment.T()) {
      return;
    }
    // The update is queued on the view's UI thread and runs after the current work there.
    fragment.statusView.post(new UpdateRunnable(this, status, reason));
  }

  @Override // viewcompat.InsetsListener
  public WindowInsetsWrapper onApplyWindowInsets(View view, WindowInsetsWrapper windowInsets) {
    CoordinatorLayout coordinatorLayout = (CoordinatorLayout) this.target;
    // Insets equal to the last ones assigned return early, so no redraw flag change or relayout
    // happens.
    if (!Objects.equals(coordinatorLayout.n, windowInsets)) {
      coordinatorLayout.n = windowInsets;
      boolean z3 = windowInsets.getInsetTop() > 0;
      coordinatorLayout.o = z3;
      // Drawing is skipped only with no top inset and no background; a top inset of 0 without a
      // background gives willNotDraw true.
      coordinatorLayout.setWillNotDraw(!z3 && coordinatorLayout.getBackground() == null);
      InsetsImpl impl = windowInsets.impl;
      if (!impl.isConsumed()) {
        int childCount = coordinatorLayout.getChildCount();
        for (int i = 0; i < childCount; i++) {
          View childAt = coordinatorLayout.getChildAt(i);
          WeakHashMap weakHashMap = ViewHelper.viewProperties;
          if (childAt.getFitsSystemWindows()) {
            if (((CoordinatorLayoutParams) childAt.getLayoutParams()).behavior == null) {
              continue;
            } else {
              if (impl.isConsumed()) {
                break;
              }
            }
          }
        }
      }
      coordinatorLayout.requestLayout();
    }
    return windowInsets;
  }

  @Override // app.util.SelectionListener
  public void onSelected(int i) {
    SettingAppLangActivity settingAppLangActivity = (SettingAppLangActivity) this.target;
    // Reselecting the current index returns early so the activity is not recreated again.
    if (settingAppLangActivity.currentSelectIndex == i) return;
    settingAppLangActivity.currentSelectIndex = i;
    // The index is saved before recreate() so the new instance can read it; apply() updates memory
    // at once and writes to disk later.
    SharedPreferences.Editor edit = settingAppLangActivity.getSharedPreferences("temp_lang_prefs", 0).edit();
    edit.putInt("temp_lang_index", i).apply();

    LocaleHelper.INSTANCE.setLanguageByIndex(settingAppLangActivity, i);

    settingAppLangActivity.recreate();
  }

  @Override // app.util.SelectionListener
  public void onScrolled(int i, float f) {
  }

  @Override // app.util.SelectionListener
  public void onIndexChanged(int i) {
  }
}
