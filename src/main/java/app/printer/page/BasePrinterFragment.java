package app.printer.page;

import androidx.fragment.app.Fragment;

/**
 * Base for the printer pages' fragments.
 */
public class BasePrinterFragment extends Fragment {

    /**
     * False while removing or detached, or when getActivity() returns null.
     */
    public final boolean isReadyToShow() {
        if (this.isRemoving()) {
            return false;
        }
        if (this.isDetached()) {
            return false;
        }
        return this.getActivity() != null;
    }
}
