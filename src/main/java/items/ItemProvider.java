package items;

/**
 * The attach/detach listener of the USB printer scanner (mode 26: the printer page's, which takes
 * no action). The scanner's receiver only reads it.
 */
public final class ItemProvider {

    /**
     * Mode 26 marks the printer page's listener, which takes no action.
     */
    public final int mode;

    public ItemProvider(int mode) {
        this.mode = mode;
    }
}
