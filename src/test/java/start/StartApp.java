/*
 * Finds the app's entry activity by asking the package manager for MAIN/LAUNCHER activities in the
 * app's own package, then takes it through Robolectric's lifecycle until its window is visible. It
 * flushes queued main-thread work, then lays the window's root view out at a fixed phone size,
 * draws it into a bitmap, and walks the view tree depth-first.
 */
package start;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start under Robolectric, its host here (README): starts the launcher activity that the
 * manifest declares, saves a PNG of the screen as target/start.png and prints the texts shown.
 * Left out of the test run; the README's start command names it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0);
        // If the manifest declares no launcher activity, get(0) throws; if it declares several,
        // the first one the package manager returns is started.
        Class<? extends Activity> launcher =
                Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
        // visible() attaches the window so the decor view is drawn; idleMainLooper then runs work
        // posted to the main thread during start-up, so that work shows in the capture.
        Activity activity = Robolectric.buildActivity(launcher, main).setup().visible().get();
        ShadowLooper.idleMainLooper();

        View screen = activity.getWindow().getDecorView();
        int width = 1080;
        int height = 1920;
        // EXACTLY specs fix the image at 1080x1920 whatever the emulated display is; layout has to
        // follow measure, or draw would use stale bounds.
        screen.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The file goes into the folder named by the buildDir property, or else target relative to
        // the working directory; that folder must already exist, or FileOutputStream throws.
        File png = new File(System.getProperty("buildDir", "target"), "start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + launcher.getName() + "; screen saved as " + png);
        printTexts(screen);
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE is skipped together with its whole subtree. Buttons and edit
        // fields are TextViews, so their non-empty texts print too.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
