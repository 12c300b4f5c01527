/* Stand-in for Confluence: finds resources through the thread's class loader, then the calling class's loader. */
package com.atlassian.core.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;

public class ClassLoaderUtils {
    private static String strip(String name) {
        return name.startsWith("/") ? name.substring(1) : name;
    }

    private static ClassLoader[] loaders(Class<?> caller) {
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        return new ClassLoader[] { context, caller.getClassLoader() };
    }

    /**
     * Resources are looked up through the thread's context class loader and then the caller's
     * class loader only, whereas the library's version also tries the class loader of
     * ClassLoaderUtils itself before the caller's.
     */
    public static URL getResource(String name, Class<?> caller) {
        for (ClassLoader loader : loaders(caller)) {
            URL url = loader == null ? null : loader.getResource(strip(name));
            if (url != null) return url;
        }
        return null;
    }

    public static InputStream getResourceAsStream(String name, Class<?> caller) {
        try {
            URL url = getResource(name, caller);
            return url == null ? null : url.openStream();
        } catch (IOException ex) {
            return null;
        }
    }

    public static Enumeration<URL> getResources(String name, Class<?> caller) throws IOException {
        for (ClassLoader loader : loaders(caller)) {
            if (loader == null) continue;
            Enumeration<URL> urls = loader.getResources(strip(name));
            if (urls.hasMoreElements()) return urls;
        }
        return Collections.emptyEnumeration();
    }
}
