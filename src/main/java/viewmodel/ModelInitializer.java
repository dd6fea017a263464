package viewmodel;

/**
 * A view model class that common.ModelFactory may create (lifecycle 2.5's ViewModelInitializer;
 * the served lifecycle 2.2.0 has none). The class is made with its public no-argument constructor.
 */
public final class ModelInitializer {
    /**
     * Made through its public no-argument constructor. Without one it cannot be created.
     */
    public final Class<?> clazz;

    public ModelInitializer(Class<?> clazz) {
        this.clazz = clazz;
    }
}
