/*
 * Runs one of eight jobs chosen by mode, with code, target and payload read according to that
 * case. Mode 0 hands a stored result to an ActivityResultRegistry callback or parks it, and mode 1
 * turns a failed intent sender into a cancelled result through dispatchResult. Modes 2 and 3 share
 * a NetDeviceManager: mode 3 opens the socket and stores its output stream, and mode 2 writes
 * through that stream, so a connect has to run before any write succeeds. Modes 4 to 6 and every
 * other value turn Blufi responses into messages on the BlufiActivity held by the handler, and
 * modes 4 to 6 then set that case's button from isConnected.
 */
package androidx.activity

import android.app.Activity
import android.content.Intent
import android.content.IntentSender
import androidx.fragment.app.ActivityResultCallback
import blufi.BlufiResultHandler
import com.espressif.espblufi.ui.BlufiActivity
import ui.compat.BluetoothDeviceHolder
import holder.ResultHolder
import app.net.NetDeviceManager
import params.DeviceStatus
import params.ScanResult
import params.VersionResponse
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Locale

/**
 * The value of mode selects the case. The meanings of code, target and payload depend on that
 * case, and a wrong type for the chosen case throws ClassCastException.
 */
class ModeRunnable(
    @JvmField val code: Int,
    @JvmField val mode: Int,
    @JvmField val target: Any,
    @JvmField val payload: Any,
) : Runnable {

    /**
     * Builds the connect case, mode 3, with code used as the port, so the host is dialled on port
     * 9100.
     */
    constructor(manager: NetDeviceManager, host: String) :
        this(9100, 3, manager, host)

    override fun run() {
        when (mode) {
            0 -> {
                // Hands the result to the registered callback, or keeps it as pending
                val registry = target as ActivityResultRegistry
                val callback = payload as ResultHolder
                // An unregistered request code makes the whole case return with no effect; a
                // registered one maps to its string key, which indexes the other registry maps.
                val key = registry.rcToKey[code] ?: return
                // A key with no binding is handled the same way as a binding whose callback is
                // null.
                val binding = registry.keyToCallback[key]
                // Without a callback, the key is removed from pendingResults and the value is kept
                // in parsedPendingResults under that key.
                if (binding?.callback == null) {
                    registry.pendingResults.remove(key)
                    registry.parsedPendingResults[key] = callback.value
                } else {
                    val activityResultCallback = binding.callback as ActivityResultCallback
                    // The callback fires only if the key was still in launchedKeys. Because remove
                    // succeeds once, each entry yields at most one delivery.
                    if (registry.launchedKeys.remove(key)) {
                        activityResultCallback.onActivityResult(callback.value)
                    }
                }
            }

            1 -> {
                // Reports the failed intent sender request as a cancelled result
                val registry = target as ActivityResultRegistry
                val e = payload as IntentSender.SendIntentException
                // The exception rides along as an extra, so whoever gets the RESULT_CANCELED
                // result under this request code can read why the request failed.
                val fallback = Intent()
                    .setAction("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST")
                    .putExtra("androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION", e)
                registry.dispatchResult(code, Activity.RESULT_CANCELED, fallback)
            }

            2 -> {
                // Writes the first `code` bytes to the network printer; a broken link closes the
                // connection and reports it, so the page shows disconnected.
                val manager = target as NetDeviceManager
                try {
                    // outputStream is stored by the connect case; if it is still null, this cast
                    // throws and control goes to the catch, the same as a failed write.
                    val sink = manager.outputStream as OutputStream
                    // code is the byte count, so with code 4 only payload[0] to payload[3] are
                    // sent; a code larger than the array makes write throw, which the catch
                    // handles.
                    sink.write(payload as ByteArray, 0, code)
                    sink.flush()
                } catch (e: java.lang.Exception) {
                    manager.close(true)
                }
            }

            3 -> {
                // Opens the socket and reports success (1) or failure (2) for the host
                val host = payload as String
                val port = code
                val manager = target as NetDeviceManager
                try {
                    // close(false) runs before the new socket is stored, so it acts on whatever
                    // connection the manager held before.
                    manager.close(false)
                    val s = Socket()
                    // The socket is stored before connect, so it is already reachable through
                    // manager.socket while connect is still running or after it throws.
                    manager.socket = s
                    // connect waits at most 5000 ms; a timeout, refusal or unresolved host throws
                    // and ends in the catch, which reports 2.
                    s.connect(InetSocketAddress(host, port), 5000)
                    manager.outputStream = s.getOutputStream()
                    s.getInputStream()
                    // cipher takes the host only after connect and both stream calls have returned
                    // without throwing.
                    manager.cipher = host
                    // callbackTarget may be null; then neither success nor failure is reported.
                    val holder = manager.callbackTarget as BluetoothDeviceHolder?
                    holder?.scheduleUpdate(host, 1)
                } catch (e: java.lang.Exception) {
                    val holder = manager.callbackTarget as BluetoothDeviceHolder?
                    if (holder != null) {
                        holder.scheduleUpdate(host, 2)
                    }
                }
            }

            4 -> {
                val handler = target as BlufiResultHandler
                val payloadIterable = payload as List<*>
                // With no activity held, the case returns before any message or button change.
                val activityRef = handler.activityRef ?: return
                val activity = activityRef.owner as BlufiActivity
                // A code of 0 means success. Any other value is an error code and is shown as is.
                if (code == 0) {
                    // Each result adds one line from its toString, so two results give the header
                    // plus two lines.
                    val sb = StringBuilder("Receive device scan result:\n")
                    payloadIterable.forEach { r ->
                        val result = r as ScanResult
                        sb.append(result.toString()).append("\n")
                    }
                    BlufiActivity.showMessage(activity, sb.toString(), true)
                } else {
                    BlufiActivity.showMessage(activity, "Device scan result error, code=$code", false)
                }
                // The button is set from isConnected after either outcome, so it stays disabled
                // once the link is gone.
                val btn = activity.binding.scanButton
                btn.isEnabled = activity.isConnected
            }

            5 -> {
                val handler = target as BlufiResultHandler
                val deviceStatus = payload as DeviceStatus
                val activityRef = handler.activityRef ?: return
                val activity = activityRef.owner as BlufiActivity
                if (code == 0) {
                    val sb = StringBuilder()
                    sb.append("OpMode: ")
                    // An opMode outside 0 to 3 appends nothing here, leaving only the newline
                    // after the label.
                    when (deviceStatus.opMode) {
                        1 -> sb.append("Station")
                        2 -> sb.append("SoftAP")
                        3 -> sb.append("Station/SoftAP")
                        0 -> sb.append("NULL")
                    }
                    sb.append('\n')
                    // opMode 3 passes both this check and the SoftAP check below, so it lists
                    // station and SoftAP fields together.
                    if (deviceStatus.opMode == 1 ||
                        deviceStatus.opMode == 3) {
                        // A staNowConnect of 0 gives the connected text; any other value gives the
                        // disconnected text.
                        sb.append(
                            if (deviceStatus.staNowConnect == 0)
                                "Station connect Wi-Fi now"
                            else
                                "Station disconnect Wi-Fi now"
                        ).append('\n')
                        // Null station fields are left out, so a device reporting only an ssid
                        // yields just that line.
                        if (deviceStatus.staBssid != null) {
                            sb.append("Station connect Wi-Fi bssid: ").append(deviceStatus.staBssid).append('\n')
                        }
                        if (deviceStatus.staSsid != null) {
                            sb.append("Station connect Wi-Fi ssid: ").append(deviceStatus.staSsid).append('\n')
                        }
                        if (deviceStatus.staPassword != null) {
                            sb.append("Station connect Wi-Fi password: ").append(deviceStatus.staPassword).append('\n')
                        }
                    }
                    if (deviceStatus.opMode == 2 ||
                        deviceStatus.opMode == 3) {
                        when (deviceStatus.softApSecurity) {
                            2 -> sb.append("SoftAP security: WPA\n")
                            3 -> sb.append("SoftAP security: WPA2\n")
                            4 -> sb.append("SoftAP security: WPA/WPA2\n")
                            1 -> sb.append("SoftAP security: WEP\n")
                            0 -> sb.append("SoftAP security: OPEN\n")
                        }
                        if (deviceStatus.softApSsid != null) {
                            sb.append("SoftAP ssid: ").append(deviceStatus.softApSsid).append('\n')
                        }
                        if (deviceStatus.softApPassword != null) {
                            sb.append("SoftAP password: ").append(deviceStatus.softApPassword).append('\n')
                        }
                        // Channel and current connections print at 0 or above, but max connections
                        // only above 0, so a max of 0 is left out.
                        if (deviceStatus.softApChannel >= 0) {
                            sb.append("SoftAP channel: ").append(deviceStatus.softApChannel).append('\n')
                        }
                        if (deviceStatus.softApMaxConnections > 0) {
                            sb.append("SoftAP max connection: ").append(deviceStatus.softApMaxConnections).append('\n')
                        }
                        if (deviceStatus.softApCurrentConnections >= 0) {
                            sb.append("SoftAP current connection: ").append(deviceStatus.softApCurrentConnections).append('\n')
                        }
                    }
                    // For opMode 2 with softApSecurity 3 and channel 6, the body reads OpMode
                    // SoftAP, SoftAP security WPA2, then the channel line.
                    BlufiActivity.showMessage(activity, "Receive device status response:\n$sb", true)
                } else {
                    BlufiActivity.showMessage(activity, "Device status response error, code=$code", false)
                }
                val btn = activity.binding.statusButton
                btn.isEnabled = activity.isConnected
            }

            6 -> {
                val handler = target as BlufiResultHandler
                val device = payload as VersionResponse
                val activityRef = handler.activityRef ?: return
                val activity = activityRef.owner as BlufiActivity
                if (code == 0) {
                    // The first two entries give the major and minor parts, so versions 1 and 2
                    // show V1.2; fewer than two entries throws here. Locale.ENGLISH keeps the
                    // digits in ASCII.
                    val versions = device.versions as IntArray
                    val version = String.format(Locale.ENGLISH, "V%d.%d", versions[0], versions[1])
                    BlufiActivity.showMessage(activity, "Receive device version: $version", true)
                } else {
                    BlufiActivity.showMessage(activity, "Device version error, code=$code", false)
                }
                val btn = activity.binding.versionButton
                btn.isEnabled = activity.isConnected
            }

            else -> {
                // Every mode above 6, and any negative mode, lands in this case.
                val handler = target as BlufiResultHandler
                val data = payload as ByteArray
                val activityRef = handler.activityRef ?: return
                val activity = activityRef.owner as BlufiActivity
                // The bytes are decoded as UTF-8 and put into the message as they are.
                val dataStr = String(data)
                if (code == 0) {
                    // Unlike modes 4 to 6, this case changes no button state.
                    BlufiActivity.showMessage(activity, "Post data $dataStr complete", false)
                } else {
                    BlufiActivity.showMessage(activity, "Post data $dataStr failed", false)
                }
            }
        }
    }
}
