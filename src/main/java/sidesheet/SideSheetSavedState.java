/*
 * Saved instance state that adds the side sheet's state int after the parent's saved state. One
 * constructor captures the state from the behavior, the other reads it back from a parcel.
 */
package sidesheet;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.AbsSavedState;

import com.google.android.material.sidesheet.SideSheetBehavior;

import support.SavedStateCreator;

public final class SideSheetSavedState extends androidx.customview.view.AbsSavedState {
	public static final Parcelable.Creator<SideSheetSavedState> CREATOR = new SavedStateCreator(5);
	public final int state;

	public SideSheetSavedState(Parcel parcel, ClassLoader loader) {
		super(parcel, loader);
		// Read after super so the parcel position matches writeToParcel, which writes the super
		// state before the int.
		this.state = parcel.readInt();
	}

	@Override
	public final void writeToParcel(Parcel parcel, int i) {
		super.writeToParcel(parcel, i);
		parcel.writeInt(this.state);
	}

	public SideSheetSavedState(AbsSavedState absSavedState, SideSheetBehavior behavior) {
		super(absSavedState);
		this.state = behavior.getState();
	}
}
