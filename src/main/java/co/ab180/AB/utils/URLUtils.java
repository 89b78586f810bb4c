/*
 * Builds scheme-and-host URL strings and edits URLs via android.net.Uri. The three-argument
 * createURL uses routeOf to strip a base URL's scheme-and-host prefix and graft the remaining
 * route onto a new scheme and host.
 */
package co.ab180.AB.utils;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import co.ab180.AB.check.Check;

import java.util.Set;

public class URLUtils {

    private URLUtils() {

    }

    @NonNull
    public static String createURL(@NonNull String scheme, @Nullable String host) {
        String url = "";
        url += scheme;
        url += "://";
        if (Check.isNullOrEmpty(host)) return url;
        url += host;
        return url;
    }

    @NonNull
    public static String createURL(@NonNull String scheme, @Nullable String host, @Nullable String baseURL) {
        String url = createURL(scheme, host);
        String route = routeOf(baseURL);
        if (route == null) return url;
        if (Check.isNullOrEmpty(route)) return url;
        if (Check.isNullOrEmpty(host)) {
            route = StringUtils.removeFirstIf(route, "/");
        } else {
            route = StringUtils.addToFirstIfNot(route, "/");
        }
        url += route;
        return url;
    }

    public static String forceScheme(String url, String scheme) {
        return Uri.parse(url).buildUpon().scheme(scheme).toString();
    }

    public static String addParameter(String url, String key, String value) {
        Uri uri = Uri.parse(url);
        Uri.Builder builder = uri.buildUpon();
        // An absent key is appended; otherwise the query is rebuilt name by name, swapping in the
        // new value, and a repeated key keeps only its first value.
        if (uri.getQueryParameter(key) == null) {
            return builder.appendQueryParameter(key, value).toString();
        } else {
            builder.clearQuery();
            Set<String> existKeys = uri.getQueryParameterNames();
            for (String existKey : existKeys) {
                if (existKey.equals(key)) {
                    builder.appendQueryParameter(key, value);
                } else {
                    String existValue = uri.getQueryParameter(existKey);
                    builder.appendQueryParameter(existKey, existValue);
                }
            }
        }
        return builder.toString();
    }

    @Nullable
    protected static String routeOf(@Nullable String url) {
        if (url == null) return null;
        Uri link = Uri.parse(url);
        if (link == null) return null;
        String scheme = link.getScheme();
        String host = link.getHost();
        if (scheme == null) return null;
        String schemeHostPart;
        if (scheme.equals("http") || scheme.equals("https")) {
            schemeHostPart = createURL(scheme, host);
        } else {
            schemeHostPart = createURL(scheme, null);
        }
        int schemeHostPosition = url.indexOf(schemeHostPart);
        if (schemeHostPosition != 0) return null;
        return url.substring(schemeHostPosition + schemeHostPart.length());
    }
}
