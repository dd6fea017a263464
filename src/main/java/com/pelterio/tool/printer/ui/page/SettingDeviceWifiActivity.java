/*
 * Screen that collects a Wi-Fi network name and password and starts a connection attempt from
 * them. onCreate binds the views and prefills the name field with the SSID of the current network
 * when it can be read. Each click goes to a WifiSettingClickListener, told apart by an integer
 * index. startWifiConnect returns early if Wi-Fi is off or an attempt is already running, shows a
 * blocking progress dialog, then runs the work through an RxJava chain: its first step runs on the
 * IO scheduler and its completion step on the main thread. onRequestPermissionsResult handles
 * request code 100 by connecting or by asking for location first.
 */
package com.pelterio.tool.printer.ui.page;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import base.BaseActivity;

import telvovel.scan.CallbackDispatcher;
import telvovel.scan.TaskRunnable;

import com.pelterio.tool.printer.ui.common.DeviceStatusView;

import io.reactivex.rxjava3.core.Scheduler;

import androidx.appcompat.app.AlertDialog.Builder;

import app.util.AbstractHelper;

import java.util.ArrayList;

import printer.ui.callback.WifiSettingClickListener;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import io.reactivex.rxjava3.core.Observable;

import io.reactivex.rxjava3.schedulers.Schedulers;

import app.printer.page.DeviceState;

public class SettingDeviceWifiActivity extends BaseActivity {
  public WifiManager wifiManager;
  public ArrayList wifiList;
  /**
   * Set to true by startWifiConnect before the chain is built, so a repeated tap during an attempt
   * returns at the guard instead of starting a second chain.
   */
  public boolean connecting = false;
  public DeviceStatusView statusView;
  public EditText ssidEdit;
  public EditText passwordEdit;
  public Button connectButton;
  public Button secondButton;
  public ImageView wifiIcon;
  public static final int DEFAULT_VALUE = 0;

  public SettingDeviceWifiActivity() {
    super(1);
  }

  /**
   * True when either the GPS or the network location provider is on. Also false when the system
   * returns no LocationManager. After the permission is granted, this result chooses between the
   * location prompt and connecting.
   */
  public final boolean isLocationEnabled() {
    LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    return locationManager != null
           && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
               || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setContentView(2131493013);
    findViewById(2131296361).setOnClickListener(new WifiSettingClickListener(this, 0));
    wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    wifiList = new ArrayList();
    statusView = findViewById(2131296799);
    ssidEdit = findViewById(2131297022);
    passwordEdit = findViewById(2131297024);
    connectButton = findViewById(2131296449);
    secondButton = findViewById(2131296380);
    wifiIcon = findViewById(2131296842);
    String currentSsid = getCurrentSsid();
    // Skips blank values and Android's placeholder containing "<unknown" (matched
    // case-insensitively), which is reported when the SSID can't be read, so the field stays empty
    // for the user.
    if (!AbstractHelper.isBlank(currentSsid) && !currentSsid.toLowerCase().contains("<unknown")) {
      ssidEdit.setText(currentSsid);
    }
    connectButton.setOnClickListener(new WifiSettingClickListener(this, 1));
    secondButton.setOnClickListener(new WifiSettingClickListener(this, 2));
    wifiIcon.setOnClickListener(new WifiSettingClickListener(this, 3));
    // The status view starts from DeviceState.DEFAULT's name and connection status, not from any
    // live device.
    statusView.setDeviceText(DeviceState.DEFAULT.deviceName);
    statusView.setConnStatus(DeviceState.DEFAULT.connStatus);
  }

  /**
   * Returns null when Wi-Fi is off or there is no connection info. Android wraps UTF-8 SSIDs in
   * double quotes, so "\"Home\"" comes back as "Home". The length check keeps a lone quote
   * character, which both starts and ends with a quote but has length 1, unchanged.
   */
  public final String getCurrentSsid() {
    if (!wifiManager.isWifiEnabled()) {
      return null;
    }
    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
    if (wifiInfo == null) {
      return null;
    }
    String ssid = wifiInfo.getSSID();
    if (ssid.startsWith("\"") && ssid.endsWith("\"") && ssid.length() >= 2) {
      return ssid.substring(1, ssid.length() - 1);
    }
    return ssid;
  }

  public final void startWifiConnect() {
    if (!wifiManager.isWifiEnabled()) {
      AbstractHelper.showToast(this, getString(2131755320));
      return;
    }
    if (connecting) {
      return;
    }
    connecting = true;
    ProgressDialog progressDialog = new ProgressDialog(this);
    // Not cancelable, so the user can't dismiss it with back while the chain runs. The dialog is
    // handed to the completion step below.
    progressDialog.setCancelable(false);
    progressDialog.setMessage(getString(2131755310));
    progressDialog.show();
    WifiManager manager = wifiManager;
    // Observable.just emits the WifiManager once. subscribeOn puts that emission and the doOnNext
    // step (CallbackDispatcher, index 6) on the IO scheduler. observeOn moves what follows, the
    // doOnComplete step (TaskRunnable, index 2), onto the main thread.
    Observable<WifiManager> scanObservable = Observable.just(manager);
    Scheduler scheduler = Schedulers.io();
    Observable<WifiManager> subscribeOnObservable = scanObservable.subscribeOn(scheduler);
    CallbackDispatcher dispatcher = new CallbackDispatcher(6, this);
    Observable<WifiManager> observableBase =
        subscribeOnObservable.doOnNext(dispatcher).observeOn(AndroidSchedulers.mainThread());
    TaskRunnable taskRunnable = new TaskRunnable(this, progressDialog, 2);
    observableBase.doOnComplete(taskRunnable).subscribe();
  }

  /**
   * The positive button runs ConfirmClickListener with index 1; the negative button has a null
   * listener, so it only closes the dialog.
   */
  public final void showLocationDialog() {
    new AlertDialog.Builder(this).setTitle(getString(2131755307))
        .setMessage(getString(2131755306))
        .setPositiveButton(getString(2131755304), new clicks.ConfirmClickListener(1, this))
        .setNegativeButton(getString(2131755303), null)
        .show();
  }

  @Override
  public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Only request code 100 is handled. An empty grantResults, which Android delivers when the
    // request is interrupted, falls to the denied branch and shows the explanation dialog.
    if (requestCode == 100) {
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        if (!isLocationEnabled()) {
          showLocationDialog();
        } else {
          startWifiConnect();
        }
      } else {
        Builder builder = new Builder(this);
        String title = getString(2131755309);
        builder.setTitle(title);
        builder.setMessage(getString(2131755308));
        builder.setPositiveButton(getString(2131755304), null);
        builder.show();
      }
    }
  }
}
