/*
 * Searches for network printers. onCreate stops the shared DeviceSession and starts a new
 * UdpListener thread on it, gives it a BluetoothDeviceHolder for this page as its callback, takes
 * a Wi-Fi multicast lock and starts a scan. startScan cancels any pending scan task and posts a
 * new DelayedTask on the handler after 100 ms; stopScan removes it and resets scanCount. onStop
 * and onRestart pause and resume the scan, while onDestroy stops the session and releases the
 * lock.
 */
package com.pelterio.tool.printer.ui.page;

import base.BaseActivity;

import telvovel.scan.CallbackDispatcher;

import task.DelayedTask;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pelterio.tool.printer.R;

import ui.compat.BluetoothDeviceHolder;

import app.net.UdpListener;
import app.net.DeviceSession;

import app.util.ChoiceAdapter;

import printer.ui.callback.SearchNetClickListener;

public class SearchNetPrinterActivity extends BaseActivity
{
    public ChoiceAdapter deviceAdapter;
    public final Handler handler = new Handler();
    /**
     * The task pending on handler; null when no scan is queued.
     */
    public DelayedTask scanTask;
    /**
     * Reset to 0 by every stopScan, so each scan counts from zero.
     */
    public int scanCount = 0;
    public SwipeRefreshLayout refreshLayout;
    public View backButton;

    /**
     * Held from onCreate to onDestroy; Android's Wi-Fi stack drops multicast packets for the app
     * unless such a lock is held.
     */
    public WifiManager.MulticastLock multicastLock;

    public SearchNetPrinterActivity() {
        super(1);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.search_printer_page);

        backButton = findViewById(R.id.back_btn_fl);

        backButton.setOnClickListener(new SearchNetClickListener(this, NONE));
        View settingsButton = findViewById(R.id.set_btn_fl);

        settingsButton.setOnClickListener(new SearchNetClickListener(this, 1));
        View refreshBtn = findViewById(R.id.refresh_btn_fl);

        refreshBtn.setOnClickListener(new SearchNetClickListener(
                this, 2));
        RecyclerView recyclerView = findViewById(R.id.device_list_rcv);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        Drawable divider = getResources().getDrawable(R.drawable.recycler_view_divider);
        if (divider == null) {
            throw new IllegalArgumentException("Drawable cannot be null.");
        }
        itemDecoration.setDrawable(divider);
        recyclerView.addItemDecoration(itemDecoration);
        deviceAdapter = new ChoiceAdapter(this);
        recyclerView.setAdapter(deviceAdapter);
        refreshLayout = findViewById(R.id.refresh_layout);
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light, android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        refreshLayout.setOnRefreshListener(new CallbackDispatcher(5, this));
        DeviceSession session = DeviceSession.INSTANCE;
        // The session is stopped before the new listener thread is created and started.
        session.stop();
        // 启动监听线程
        session.listenerThread = new UdpListener(session);
        session.listenerThread.start();
        BluetoothDeviceHolder itemListener = new BluetoothDeviceHolder(this);
        session.callback = itemListener;
        WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        multicastLock = wifi.createMulticastLock("glMulticastLock");
        if(multicastLock != null) {
            try {
                // With reference counting each acquire needs its own release; onDestroy releases
                // once, matching the single acquire here.
                multicastLock.setReferenceCounted(true);
                multicastLock.acquire();
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }
        startScan();
    }
    public final void startScan() {
        // Calling stopScan first means a repeated startScan replaces the pending task instead of
        // queueing a second one.
        stopScan();
        if(refreshLayout != null) {
            refreshLayout.setRefreshing(true);
        }

        scanTask = new DelayedTask(19, this);
        // The first step runs 100 ms later on the handler's thread, the main thread on which the
        // page was created.
        handler.postDelayed(scanTask, 100);
    }
    public final void stopScan() {

        if(scanTask != null) {
            handler.removeCallbacks(scanTask);
            scanTask = null;
        }
        scanCount = 0;
        if(refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }

    public static final int NONE = 0;
    @Override
    public final void onDestroy(){
        super.onDestroy();
        stopScan();
        DeviceSession.INSTANCE.stop();
        if(multicastLock != null
        ) {
            try {
                multicastLock.release();
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    @Override
    public final void onStop(){
        super.onStop();
        // Only the scan stops while the page is hidden; the listener, created in onCreate, runs
        // until onDestroy, so the scan that onRestart starts again still hears the replies.
        stopScan();

    }
    @Override
    public final void onRestart(){
        super.onRestart();
        startScan();
    }
}
