/*
 * Abstract View base that only forwards the code constructor and the attribute constructor used
 * for XML inflation.
 */
package view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public abstract class BaseView extends View{
    public BaseView(Context context) {
        super(context);
    }

    public BaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
