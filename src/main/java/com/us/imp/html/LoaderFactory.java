/*
 * Creates AdLoader instances by class name through reflection, calling the no-argument constructor
 * even when it is not public. A missing class, a non-AdLoader class or a failing constructor
 * throws to the caller.
 */
package com.us.imp.html;

import java.lang.reflect.Constructor;

public final class LoaderFactory {

    private static LoaderFactory instance = new LoaderFactory();

   public static AdLoader createLoader(String className) throws Exception {
       Constructor constructor = null;
        constructor = Class.forName(className).asSubclass(AdLoader.class).getDeclaredConstructor();
        constructor.setAccessible(true);
        return (AdLoader) constructor.newInstance();
    }
}
