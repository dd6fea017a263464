/*
 * Accessibility action that sets the side sheet to the state given at construction and reports the
 * action as handled.
 */
package sidesheet;

import android.view.View;

import androidx.core.view.accessibility.AccessibilityViewCommand;

import com.google.android.material.sidesheet.SideSheetBehavior;

public final class SideSheetHideListener implements AccessibilityViewCommand {
    public final SideSheetBehavior sideSheet;
	public final int state;
	public SideSheetHideListener(SideSheetBehavior sideSheet, int state) {
		this.sideSheet = sideSheet;
		this.state = state;
	}

	@Override
	public final boolean perform(View view, CommandArguments arguments) {
		sideSheet.setState(this.state);
		// Returns true whatever state setState leaves the sheet in.
		return true;
	}
}
