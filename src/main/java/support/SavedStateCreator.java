/*
 * Both createFromParcel overloads and newArray switch on the same mode, so a newly supported
 * saved-state class must be added to all of them or restoring and array creation will disagree.
 */
package support;

import android.os.Parcel;
import android.os.Parcelable;

import sidesheet.SideSheetSavedState;

/**
 * Parcelable creator shared by saved-state classes; mode picks the class it restores.
 * Mode 5: sidesheet.SideSheetSavedState.
 */
public final class SavedStateCreator implements Parcelable.ClassLoaderCreator {
    public final int mode;

    public SavedStateCreator(int mode) {
        this.mode = mode;
    }

    @Override
    public Object createFromParcel(Parcel parcel, ClassLoader loader) {
        switch (mode) {
            case 5:
                return new SideSheetSavedState(parcel, loader);
            default:
                // Any mode other than 5 throws here, and newArray throws the same way.
                throw new IllegalStateException("SavedStateCreator mode " + mode);
        }
    }

    @Override
    public Object createFromParcel(Parcel parcel) {
        // The one-argument form passes a null loader on to the same switch.
        return createFromParcel(parcel, null);
    }

    @Override
    public Object[] newArray(int size) {
        switch (mode) {
            case 5:
                return new SideSheetSavedState[size];
            default:
                throw new IllegalStateException("SavedStateCreator mode " + mode);
        }
    }
}
