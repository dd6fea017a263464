/*
 * Serves as one callback object for several screens and views. It holds a single untyped target,
 * and each callback method casts that target to the one type it handles: the USB printer, USB
 * serial or network printer fragment, the network search activity, a CoordinatorLayout or the
 * language settings activity. An instance therefore works only for the methods that match its
 * target. The USB connection callback also writes the connection status and device name into the
 * shared DeviceState.DEFAULT. The static helpers report Bluetooth permissions and whether location
 * is on.
 */
package ui.compat;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.location.LocationManager;
import android.os.Build;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import com.pelterio.tool.printer.R;
import com.pelterio.tool.printer.ui.page.SearchNetPrinterActivity;
import com.pelterio.tool.printer.ui.page.SettingAppLangActivity;

import java.util.ArrayList;
import java.util.Objects;

import app.bluetooth.ClassicBluetoothComponent;
import app.printer.page.DeviceState;
import app.net.NetDevice;
import app.printer.page.NetPrinterFragment;
import app.printer.page.UsbPrinterFragment;
import app.printer.page.UsbSerialFragment;
import app.util.AbstractHelper;
import app.util.ConnStatus;
import app.util.LocaleHelper;
import app.util.SelectionListener;
import androidx.core.content.ContextCompat;
import events.ActivityTracker;
import tasks.UpdateRunnable;
import usb.glprinter.UsbDeviceEntry;

public class BluetoothDeviceHolder implements MenuBuilder.Callback, ViewCallback, SelectionListener, OnApplyWindowInsetsListener {
  public static boolean hasBluetoothConnectPermission(Context context) {
    // Below API 31 these runtime permissions do not exist, so they count as granted; 0 is
    // PackageManager.PERMISSION_GRANTED.
    if (Build.VERSION.SDK_INT < 31) return true;
    return ContextCompat.checkSelfPermission(context, "android.permission.BLUETOOTH_CONNECT") == 0;
  }

  public static boolean hasBluetoothScanPermission(Context context) {
    if (Build.VERSION.SDK_INT < 31) return true;
    return ContextCompat.checkSelfPermission(context, "android.permission.BLUETOOTH_SCAN") == 0;
  }

  public static boolean isLocationEnabled(Context context) {
    // "location" is Context.LOCATION_SERVICE; either the GPS or the network provider being on is
    // enough.
    LocationManager lm = (LocationManager) context.getSystemService("location");
    if (lm == null) return false;
    return lm.isProviderEnabled("gps") || lm.isProviderEnabled("network");
  }

  /**
   * Whether every permission the Bluetooth search asks for is granted: fine and coarse location,
   * and from API 31 BLUETOOTH_SCAN and BLUETOOTH_CONNECT.
   */
  public boolean hasBlePermissions(Context context) {
    return ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") == 0
        && ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION") == 0
        && hasBluetoothScanPermission(context) && hasBluetoothConnectPermission(context);
  }

  /**
   * Cast by each callback to its own expected type; it must be set through the one-argument
   * constructor before any target-using method is called.
   */
  public Object target;
  // The Bluetooth search screen's scan callback, read back when permission and settings results come.
  public Object callback;

  public BluetoothDeviceHolder(Object obj) {
    this.target = obj;
  }

  public BluetoothDeviceHolder() {
  }

  /**
   * ActionMenuView target. Forwarding to the view's own menu callbacks is left out: the view keeps
   * them in private fields with no getter.
   */
  @Override // MenuBuilder.Callback
  public void onMenuModeChange(MenuBuilder menuBuilder) {
  }

  @Override // MenuBuilder.Callback
  public boolean onMenuItemSelected(MenuBuilder menuBuilder, MenuItem menuItem) {
    // Returning false reports the item as not handled here.
    return false;
  }

  @Override // ui.compat.ViewCallback
  public void onStatusChanged(int i) {
  }

  public void updateConnectionState(int status, UsbDeviceEntry entry, String reason) {
    UsbPrinterFragment fragment = (UsbPrinterFragment) this.target;
    // When isReadyToShow() is false, nothing is changed, neither views nor the shared device state.
    if (!fragment.isReadyToShow()) {
      Objects.toString(fragment.getActivity());
      return;
    }

    ConnStatus connStatus;
    // Status 3 is the only connected case: it posts a ClassicBluetoothComponent(2) event, shows
    // the connected state and labels the device with the "usb" string unless a usable product name
    // replaces it.
    if (status == 3) {
      ActivityTracker.INSTANCE.post(new ClassicBluetoothComponent(2));
      fragment.statusView.setConnStatus(ConnStatus.CONN);
      fragment.statusView.setDeviceText(R.string.usb);
      connStatus = ConnStatus.CONN;
      DeviceState.DEFAULT.connStatus = connStatus;
      DeviceState.DEFAULT.deviceName = fragment.getString(R.string.usb);
      if (entry != null) {
        String prodName = entry.device.getProductName();
        // A blank product name, or one starting with "/dev", leaves the "usb" label in place.
        if (!AbstractHelper.isBlank(prodName) && !prodName.startsWith("/dev")) {
          fragment.statusView.setDeviceText(prodName);
        }
      }
      // Visibility 0 is VISIBLE and 4 is INVISIBLE, so the hidden button keeps its space in the
      // layout.
      fragment.disconnectBtn.setVisibility(0);
      fragment.connectBtn.setVisibility(4);
      return;
    }
    // Every status other than 3 marks the device disconnected, then picks a toast by code; for
    // example status 2 with reason "CLICK_DISCONN" matches case-insensitively and shows no toast,
    // and codes other than 2, 4, 5 and 6 show none.
    fragment.statusView.setConnStatus(ConnStatus.DISCONN);

    connStatus = ConnStatus.DISCONN;
    DeviceState.DEFAULT.connStatus = connStatus;
    DeviceState.DEFAULT.deviceName = fragment.getString(R.string.usbfail);
    fragment.connectBtn.setVisibility(0);
    fragment.disconnectBtn.setVisibility(4);
    if (status == 5) {
      AbstractHelper.showToast(fragment.getActivity(), fragment.getString(R.string.no_receive_data));
    } else {
      if (status == 6) {
        AbstractHelper.showToast(fragment.getActivity(), fragment.getString(R.string.offline_mode_or_no_serial_no));
      } else {
        if (status == 4) {
          AbstractHelper.showToast(fragment.getActivity(), fragment.getString(R.string.first_permission));
        } else if (status == 2 && !"click_disconn".equalsIgnoreCase(reason)) {
          AbstractHelper.showToast(fragment.getActivity(), fragment.getString(R.string.permission_denied));
        }
      }
    }
  }

  /**
   * A null device is accepted; only the attached flag decides between reopening the port and
   * showing the toast.
   */
  public void onUsbDeviceChanged(UsbDevice usbDevice, boolean attached) {
    if (usbDevice != null) {
      usbDevice.getDeviceName();
    }
    UsbSerialFragment fragment = (UsbSerialFragment) this.target;
    if (attached) {
      fragment.openPort();
    } else {
      AbstractHelper.showToast(fragment.getActivity(), fragment.getString(R.string.before_open_devicemgr));
    }
  }

  /**
   * Skipped while the fragment is not ready; otherwise the update is posted to the status view's
   * queue so it runs on the UI thread, with status and reason passed in swapped order to
   * UpdateRunnable.
   */
  public void scheduleUpdate(String reason, int status) {
    NetPrinterFragment fragment = (NetPrinterFragment) this.target;
    if (!fragment.isReadyToShow()) {
      return;
    }
    fragment.statusView.post(new UpdateRunnable(this, status, reason));
  }

  /**
   * Lists a printer that answered the discovery ask on the network search screen, once per MAC.
   * A reply too short to parse names no printer and is dropped.
   */
  public void addNetDevice(NetDevice device) {
    SearchNetPrinterActivity activity = (SearchNetPrinterActivity) this.target;
    if (device.rawData == null) {
      return;
    }
    // Linear scan over the adapter's items, each assumed to be a NetDevice; device.macAddress must
    // be non-null for the equals check.
    ArrayList items = (ArrayList) activity.deviceAdapter.items;
    for (Object item : items) {
      if (device.macAddress.equals(((NetDevice) item).macAddress)) {
        return;
      }
    }
    items.add(device);
    activity.deviceAdapter.notifyDataSetChanged();
  }

  @Override // OnApplyWindowInsetsListener
  public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsets) {
    CoordinatorLayout coordinatorLayout = (CoordinatorLayout) this.target;
    // Insets equal to the layout's last ones return early, so no redraw flag change or relayout
    // happens.
    if (!Objects.equals(coordinatorLayout.getLastWindowInsets(), windowInsets)) {
      // True when the window has a top inset; then, or when a background is set, the layout must
      // draw, and otherwise it is marked willNotDraw, e.g. top 0 with no background gives true.
      boolean z3 = windowInsets.getSystemWindowInsetTop() > 0;
      coordinatorLayout.setWillNotDraw(!z3 && coordinatorLayout.getBackground() == null);
      // Each fitsSystemWindows child's behavior gets the insets returned by the previous one, in
      // child order, and the loop stops as soon as one consumes them.
      if (!windowInsets.isConsumed()) {
        int childCount = coordinatorLayout.getChildCount();
        for (int i = 0; i < childCount; i++) {
          View childAt = coordinatorLayout.getChildAt(i);
          if (childAt.getFitsSystemWindows()) {
            CoordinatorLayout.Behavior behavior = ((CoordinatorLayout.LayoutParams) childAt.getLayoutParams()).getBehavior();
            if (behavior == null) {
              continue;
            } else {
              windowInsets = behavior.onApplyWindowInsets(coordinatorLayout, childAt, windowInsets);
              if (windowInsets.isConsumed()) {
                break;
              }
            }
          }
        }
      }
      coordinatorLayout.requestLayout();
    }
    // Returns the insets as left by the behaviors, which may differ from the ones passed in.
    return windowInsets;
  }

  @Override // app.util.SelectionListener
  public void onSelected(int i) {
    SettingAppLangActivity settingAppLangActivity = (SettingAppLangActivity) this.target;
    // Picking the already selected language returns early, so no preference write or activity
    // restart happens.
    if (settingAppLangActivity.currentSelectIndex == i) return;
    settingAppLangActivity.currentSelectIndex = i;
    // The index is written with apply(), an asynchronous commit, before the locale is set and the
    // activity is recreated to load the new language.
    SharedPreferences.Editor edit = settingAppLangActivity.getSharedPreferences("temp_lang_prefs", 0).edit();
    edit.putInt("temp_lang_index", i).apply();

    LocaleHelper.INSTANCE.setLanguageByIndex(settingAppLangActivity, i);

    settingAppLangActivity.recreate();
  }

  /**
   * Left empty; scroll and index-change events are ignored.
   */
  public void onScrolled(int i, float f) {
  }

  public void onIndexChanged(int i) {
  }
}
