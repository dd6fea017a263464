package androidx.lifecycle;

/**
 * The view model an activity keeps under "androidx.lifecycle.internal.SavedStateHandlesVM"
 * (lifecycle 2.5's SavedStateHandlesVM; the served lifecycle 2.2.0 has none).
 */
public final class SavedStateHandlesVM extends ViewModel {
}
