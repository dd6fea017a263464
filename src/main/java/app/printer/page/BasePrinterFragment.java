package app.printer.page;

import androidx.fragment.app.s_2;

/**
 * Base for the printer pages' fragments.
 */
public class BasePrinterFragment extends s_2 {

    /**
     * False while either flag is set or when g() returns null.
     */
    public final boolean isReadyToShow() {
        if (this.l) {
            return false;
        }
        if (this.z) {
            return false;
        }
        return this.g() != null;
    }
}
