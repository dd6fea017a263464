package app.util;

/**
 * The main screen's listener: the command log receives each command sent as "label -> hex".
 */
public interface TabSelectedListener {

    /**
     * hex is the command's bytes as hex text, shown after the label, e.g. "label -> hex".
     */
    void onCommand(String label, String hex);
}
