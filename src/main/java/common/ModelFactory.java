package common;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import viewmodel.ModelInitializer;

/**
 * Creates only the view model classes it was given (lifecycle 2.5's InitializerViewModelFactory;
 * the served lifecycle 2.2.0 has none), each with its public no-argument constructor.
 */
public final class ModelFactory implements ViewModelProvider.Factory {
    public final ModelInitializer[] initializers;

    public ModelFactory(ModelInitializer... initializers) {
        this.initializers = initializers;
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        for (ModelInitializer initializer : initializers) {
            // Only the exact class matches. A subclass of a registered model is rejected.
            if (initializer.clazz == modelClass) {
                try {
                    // Needs an accessible no-argument constructor. Without one, this fails and the
                    // failure is rethrown below.
                    return modelClass.newInstance();
                } catch (InstantiationException | IllegalAccessException e) {
                    throw new RuntimeException("Cannot create an instance of " + modelClass, e);
                }
            }
        }
        throw new IllegalArgumentException("No initializer set for given class " + modelClass.getName());
    }
}
