/*
 * Snapshot of one view's transition data: the view, a list of targets and a key-to-value map, with
 * equality defined on the view and the map alone.
 */
package app.transition;

import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public final class TransitionValues {
    public final View view;
    public final ArrayList targets = new ArrayList();
    public final HashMap values = new HashMap();

    public TransitionValues(View view) {
        this.view = view;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof TransitionValues) {
            TransitionValues transitionValues = (TransitionValues) obj;
            // The view is compared by identity and the maps by content; targets play no part.
            if (this.view == transitionValues.view && this.values.equals(transitionValues.values)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Built from the same two parts as equals, so equal objects hash alike.
        return this.values.hashCode() + (this.view.hashCode() * 31);
    }

    @Override
    public final String toString() {
        String text = "TransitionValues@" + Integer.toHexString(hashCode()) + ":\n" + "    view = " + this.view + "\n" + "    values:";
        HashMap map = this.values;
        // Entries appear in HashMap iteration order.
        for (String str : (Set<String>) map.keySet()) {
            text = text + "    " + str + ": " + map.get(str) + "\n";
        }
        return text;
    }
}
