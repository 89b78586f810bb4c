/*
 * Drives the Google Play Install Referrer library by reflection, reaching it only through class
 * and method names. newBuilder calls the library's static newBuilder, Builder.build wraps the
 * built client, startConnection registers a listener, and getReferrerDetails is meant for after
 * setup reports OK.
 */
package co.ab180.thirdparty.googleplay.installreferrer;

import android.content.Context;

import co.ab180.internal.reflection.ReflectionException;
import co.ab180.internal.reflection.ReflectionObject;

import java.lang.reflect.Proxy;

// com.android.installreferrer.api.InstallReferrerClient
public class InstallReferrerClient extends ReflectionObject {
    private static final String CLASS_NAME = "com.android.installreferrer.api.InstallReferrerClient";

    private static final String METHOD_NAME_NEW_BUILDER = "newBuilder";
    private static final String METHOD_NAME_START_CONNECTION = "startConnection";
    private static final String METHOD_NAME_GET_INSTALL_REFERRER = "getInstallReferrer";

    /**
     * Private, so clients come only from Builder.build.
     */
    private InstallReferrerClient(Object instance) throws ReflectionException {
        super(instance);
    }

    @Override
    protected String getTargetClassName() {
        return CLASS_NAME;
    }

    public void startConnection(final InstallReferrerStateListener listener) throws ReflectionException {
        try {
            // Absence of the library surfaces here as ClassNotFoundException, rethrown as
            // ReflectionException.
            Class targetListenerClass = Class
                .forName("com.android.installreferrer.api.InstallReferrerStateListener");
            // The proxy implements the library's listener interface and hands every call to the
            // given listener, whose ReflectionListener.invoke dispatches by method name to the
            // abstract callbacks.
            Object proxy = Proxy.newProxyInstance(
                getClass().getClassLoader(),
                new Class[] { targetListenerClass },
                listener
            );
            // The parameter type is the library interface, not the proxy class.
            call(METHOD_NAME_START_CONNECTION, new Class[] { targetListenerClass }, new Object[] { proxy });
        } catch (ClassNotFoundException e) {
            throw new ReflectionException(e);
        }
    }

    public ReferrerDetails getReferrerDetails() throws ReflectionException {
        Object instance = call(METHOD_NAME_GET_INSTALL_REFERRER);
        return new ReferrerDetails(instance);
    }

    public static Builder newBuilder(Context context) throws ReflectionException {
        Object instance = callStatic(CLASS_NAME, METHOD_NAME_NEW_BUILDER,
            new Class[] {Context.class}, new Object[]{context});
        return new Builder(instance);
    }

    public static class Builder extends ReflectionObject {
        private static final String METHOD_NAME_BUILD = "build";

        private Builder(Object instance) throws ReflectionException {
            super(instance);
        }

        @Override
        protected String getTargetClassName() {
            // The $ marks the nested class's binary name.
            return "com.android.installreferrer.api.InstallReferrerClient$Builder";
        }

        public InstallReferrerClient build() throws ReflectionException {
            Object instance = call(METHOD_NAME_BUILD);
            return new InstallReferrerClient(instance);
        }
    }
}
