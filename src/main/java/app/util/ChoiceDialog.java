/*
 * Bottom sheet holding a list, the index ChoiceAdapter first draws as checked, and the listener
 * ItemClickListener calls when a row is clicked.
 */
package app.util;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

public final class ChoiceDialog extends BottomSheetDialog {
    public RecyclerView recyclerView;
    public int selectedIndex;
    public SelectionListener listener;

    public ChoiceDialog(Context context) {
        super(context);
    }
}
