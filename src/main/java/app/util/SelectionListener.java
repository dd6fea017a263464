/*
 * Told the bound position of a clicked row in a choice list.
 */
package app.util;

public interface SelectionListener {
    void onSelected(int position);
}
