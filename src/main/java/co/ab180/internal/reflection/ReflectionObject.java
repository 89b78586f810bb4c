package co.ab180.internal.reflection;

/**
 * Wraps an instance of a class that is reached only by name. Every reflective failure becomes a
 * ReflectionException.
 */
public abstract class ReflectionObject {
    private final Object instance;
    private final Class<?> targetClass;

    public ReflectionObject(Object instance) throws ReflectionException {
        // This check comes first because getClass below would throw. getTargetClassName runs
        // during construction, so subclasses must not rely on their own fields in it.
        if (instance == null) throw new ReflectionException("Instance of " + getTargetClassName() + " is null");
        try {
            // Loaded through the instance's own class loader without initializing it, so the name
            // resolves to the class the instance belongs to.
            targetClass = Class.forName(getTargetClassName(), false, instance.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new ReflectionException(e);
        }
        // Rejecting a mismatched instance here means call never invokes on the wrong object.
        if (!targetClass.isInstance(instance))
            throw new ReflectionException(instance.getClass().getName() + " is not a " + getTargetClassName());
        this.instance = instance;
    }

    protected abstract String getTargetClassName();

    protected Object call(String name) throws ReflectionException {
        return call(name, new Class[0], new Object[0]);
    }

    /**
     * The method is looked up on the target class, not on the instance's own (possibly hidden)
     * class.
     */
    protected Object call(String name, Class[] types, Object[] args) throws ReflectionException {
        try {
            // getMethod finds only public methods, inherited ones included. An exception thrown by
            // the method itself arrives wrapped in InvocationTargetException.
            return targetClass.getMethod(name, types).invoke(instance, args);
        } catch (Exception e) {
            throw new ReflectionException(e);
        }
    }

    public static Object callStatic(String className, String name, Class[] types, Object[] args) throws ReflectionException {
        try {
            // A null receiver is passed because the method must be static. forName here
            // initializes the class.
            return Class.forName(className).getMethod(name, types).invoke(null, args);
        } catch (Exception e) {
            throw new ReflectionException(e);
        }
    }
}
