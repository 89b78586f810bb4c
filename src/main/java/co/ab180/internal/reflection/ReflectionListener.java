package co.ab180.internal.reflection;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Proxy handler that forwards each interface call to the public method of the same name on the
 * subclass. The proxy call always returns null.
 */
public abstract class ReflectionListener implements InvocationHandler {

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        try {
            // Lookup uses each argument's runtime class, so handler methods must declare boxed
            // types such as Integer, not int. Failures are only printed.
            // The handler is often an anonymous class, which reflection from this package may
            // only call once it is made accessible.
            Method handler = getClass().getMethod(method.getName(), createTypeArray(args));
            handler.setAccessible(true);
            handler.invoke(this, args);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static Class[] createTypeArray(Object... arguments) {
        // Proxies pass null arguments for methods without parameters
        if (arguments == null) {
            return new Class[0];
        }
        List<Class> types = new ArrayList<>();
        for (Object argument : arguments) {
            types.add(argument.getClass());
        }

        return types.toArray(new Class[types.size()]);
    }
}
