/*
 * Holds deep link routing setup: path routes as Layers in insertion order, filters, handlers and a
 * default handler. The lists only grow; nothing here matches or removes entries.
 */
package io.jalvato.deeplink;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/** @hide */
public class Router {
    List<Layer> layerStack = new ArrayList<>();
    List<DeepLink.Filter> filters = new ArrayList<>();
    List<DeepLink.Handler> handlers = new ArrayList<>();
    Object defaultHandler;

    Router() {

    }

    public void addRoute(String originPath, Object handler) {
        layerStack.add(new Layer(originPath, handler));
    }

    public void filter(DeepLink.Filter filter) {
        filters.add(filter);
    }

    public void addHandler(DeepLink.Handler handler) {
        handlers.add(handler);
    }

    public void setDefaultHandler(Object handler) {
        defaultHandler = handler;
    }

    static class Layer {
        public List<String> pathSegments;
        public Object handler;

        /**
         * Drops one trailing slash, ensures a leading one, lowercases, then splits into segments;
         * "Shop/Items/" becomes "/shop/items" and then ["shop", "items"].
         */
        public Layer(String path, Object handler) {
            if (path.endsWith("/"))
                path = path.substring(0, path.length() - 1);

            if (!path.startsWith("/"))
                path = "/" + path;

            pathSegments = Uri.parse(path.toLowerCase()).getPathSegments();

            this.handler = handler;
        }
    }
}
