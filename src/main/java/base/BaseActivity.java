package base;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's screens.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * The id is the merged base's class id (every screen passes 1); it is not a layout.
     */
    public BaseActivity(int classId) {
        // classId is not kept or used; no layout is set here.
        super();
    }
}
