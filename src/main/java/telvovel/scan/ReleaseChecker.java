package telvovel.scan;

import com.espressif.espblufi.ui.ConfigureOptionsActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;

import org.json.JSONException;
import org.json.JSONObject;

import update.ReleaseInfo;
import update.UpdateCheck;

/**
 * Callback with three roles:
 *
 *  - {@code accept(Object)}: calls {@link ConfigureOptionsActivity#updateWifi()} on the given activity.
 *  - {@code notifyListener(...)}: forwards a notification to the given listener, chosen by
 *    {@link #kind}.
 *  - {@code apply(Object)}: requests the latest release over HTTP, parses the JSON response via
 *    {@link UpdateCheck#parseRelease(JSONObject)} and wraps the result in an
 *    {@link AtomicReference}; a non-200 response gives a {@link ReleaseInfo} with
 *    version -1 and the response message, other failures give {@code null}.
 */
public final class ReleaseChecker implements Consumer, Function, app.transition.TransitionNotification {

    public final int kind;

    public ReleaseChecker(int kind) {
        this.kind = kind;
    }

    /**
     * The argument is ignored. The result is always a non-null AtomicReference, which may hold
     * null.
     */
    public Object apply(Object v) {
        Object release = null;
        HttpURLConnection conn = null;
        try {
            // The address is a setting (system property blufi.release.url) so that a local
            // stand-in can answer in tests.
            conn = (HttpURLConnection) new URL(System.getProperty("blufi.release.url",
                    "https://api.github.com/repos/sample-vendor/sample-app/releases/latest")).openConnection();
            // Reading the response code sends the request. A network failure here ends in the
            // IOException branch, which leaves release null.
            int respCode = conn.getResponseCode();
            String respMsg = conn.getResponseMessage();
            System.out.println("Code = " + respCode);
            // Any code other than 200 yields versionCode -1. CallbackDispatcher tests for a
            // negative code.
            if (respCode != 200) {
                ReleaseInfo failed = new ReleaseInfo();
                failed.versionCode = -1L;
                failed.message = respMsg;
                release = failed;
            } else {
                InputStream input = conn.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                int r;
                // The whole body is read byte by byte into memory before it is parsed.
                while ((r = input.read()) != -1) {
                    out.write(r);
                }
                byte[] b = out.toByteArray();
                String info = new String(b);
                release = UpdateCheck.parseRelease(new JSONObject(info));
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return new AtomicReference<Object>(release);
    }

    @Override
    public void accept(Object token) {
        ConfigureOptionsActivity configureOptionsActivity = (ConfigureOptionsActivity) token;
        configureOptionsActivity.updateWifi();
    }

    @Override
    public void notifyListener(androidx.transition.Transition.TransitionListener listener, androidx.transition.Transition transition) {
        switch (kind) {
            // Kinds 4 to 7 each map to one listener method. Any other kind calls onTransitionResume.
            case 4: listener.onTransitionStart(transition); break;
            case 5: listener.onTransitionEnd(transition); break;
            case 6: listener.onTransitionCancel(transition); break;
            case 7: listener.onTransitionPause(transition); break;
            default: listener.onTransitionResume(transition); break;
        }
    }
}
