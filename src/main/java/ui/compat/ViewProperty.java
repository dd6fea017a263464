package ui.compat;

import android.graphics.Rect;
import android.util.Property;
import android.view.View;

/**
 * A property of a view that animators can read and set; mode picks which.
 * Mode 6: the transition alpha (Float). Mode 7: the clip bounds (Rect).
 */
public final class ViewProperty extends Property<View, Object> {
    public final int mode;

    /**
     * type is the value class handed to Property, e.g. Float for mode 6 and Rect for mode 7.
     */
    public ViewProperty(Class type, String name, int mode) {
        super(type, name);
        this.mode = mode;
    }

    @Override
    public Object get(View view) {
        switch (mode) {
            case 6:
                return view.getTransitionAlpha();
            case 7:
                return view.getClipBounds();
            default:
                throw new IllegalStateException("ViewProperty mode " + mode);
        }
    }

    @Override
    public void set(View view, Object value) {
        switch (mode) {
            case 6:
                // The value is unboxed, so a null alpha throws a NullPointerException.
                view.setTransitionAlpha((Float) value);
                break;
            case 7:
                // A null Rect is passed through, which removes the view's clip bounds.
                view.setClipBounds((Rect) value);
                break;
            default:
                throw new IllegalStateException("ViewProperty mode " + mode);
        }
    }
}
