package com.brivavel.util;

import java.lang.reflect.Method;

/**
 * Reflective calling of static methods by class and method name.
 */
public final class Reflection {

    /**
     * Thrown by {@link Reflection#runStatic(String, String, Object...)} when the call fails.
     */
    public static class ReflectionException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public ReflectionException(String str, Exception exn) {
            super(str, exn);
        }
    }

    /**
     * Invokes the public static method 'staticMethodName' of the class 'classname'.
     * The method is looked up without parameters.
     */
    public static void runStatic(String classname, String staticMethodName, Object... args) {
        Class<?> clazz;
        try {
            // Class.forName initialises the class, so its static initialisers run here.
            clazz = Class.forName(classname);
        } catch (ClassNotFoundException e) {
            throw new ReflectionException(String.format("Class '%s' not found", classname), e);
        }
        Method m;
        try {
            // Only public methods, inherited ones included, are found.
            m = clazz.getMethod(staticMethodName);
        } catch (NoSuchMethodException e) {
            throw new ReflectionException(String.format("Couldn't find static method '%s' in '%s'",
                    staticMethodName, classname), e);
        }

        try {
            m.invoke(null, args);
        } catch (Exception e) {
            throw new ReflectionException(String.format("Error while calling static method '%s' in '%s'",
                    staticMethodName, classname), e);
        }
    }
}
