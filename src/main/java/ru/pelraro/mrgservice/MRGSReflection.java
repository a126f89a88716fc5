package ru.pelraro.mrgservice;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Map;

/**
 * Provides some Java reflection helpers
 */
public class MRGSReflection {

    /**
     * When true, each caught reflection failure is rethrown wrapped in RuntimeException. When
     * false it is only logged and the method returns null or does nothing.
     */
    static boolean THROW_EXCEPTIONS = false;
    
    private MRGSReflection() {}

    /**
     * Tries to load class with provided class name via reflection
     * @param className full name of class to import (namespace and class name, as in 'com.mrgames.platform.MRGSJson'
     * @return true if class exists, false otherwise
     */
    public static boolean isClassExists(String className) {
        // Class.forName runs the class's static initializer. Only ClassNotFoundException is
        // caught, so other loading errors propagate.
        boolean result;
        try {
            ReflectionCache.getClass(className);
            result = true;
        } catch (ClassNotFoundException ignored) {
            result = false;
        }
        return result;
    }

    /**
     * Sets value for a public static field with given class name and field name
     * Expects that class and field names with full namespaces
     */
    static void setStaticField(String className, String fieldName, Object value) {
        try {
            Class<?> clazz = ReflectionCache.getClass(className);
            // getField sees public fields only, including inherited ones. Setting a non-static
            // field with a null target fails and is handled like any other failure.
            Field field = clazz.getField(fieldName);
            field.set(null, value);
        } catch (Exception ex) {
            MRGSLog.error(String.format("[REFLECTION] Fail to set static field %s.%s via reflection", className, fieldName), ex);
            if (THROW_EXCEPTIONS) {
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * Calls dynamic method on object via reflection
     * @param instance object to call
     * @param methodName public non-static method name to call
     */
    static Object invokeDynamicMethod(Object instance, String methodName) {
        // With no varargs, args is an empty array, so the count check below passes.
        return invokeDynamicMethod(instance, methodName, new Class[0]);
    }

    /**
     * Calls dynamic method on object via reflection
     * @param instance object to call
     * @param methodName public non-static method name to call
     * @param argTypes argument types defined in method for overloading
     * @param args arguments to pass into method
     */
    static Object invokeDynamicMethod(Object instance, String methodName, Class[] argTypes, Object ... args) {
        // This check is outside the try, so a count mismatch always throws, whatever
        // THROW_EXCEPTIONS says. A null args array skips the check.
        if (args != null && args.length != argTypes.length) {
            throw new RuntimeException(String.format("Number of passed types (%d) does not match number of passed arguments (%d)", argTypes.length, args.length));
        }
        
        Object result = null;
        try {
            Class<?> clazz = instance.getClass();
            // Public methods only, including inherited ones. argTypes must match the declared
            // parameter types exactly, e.g. int.class is not Integer.class.
            Method method = clazz.getMethod(methodName, argTypes);
            // An exception thrown by the target method arrives as InvocationTargetException and is
            // handled like a lookup failure.
            result = method.invoke(instance, args);
        } catch (Exception ex) {
            MRGSLog.error(String.format("[REFLECTION] Fail to invoke dynamic method %s.%s via reflection", instance.getClass().getName(), methodName), ex);
            if (THROW_EXCEPTIONS) {
                throw new RuntimeException(ex);
            }
        }
        
        // Null both for a void or null-returning method and for a failure. Callers cannot tell
        // these apart unless THROW_EXCEPTIONS is set.
        return result;
    }

    /**
     * Calls public staticmethod via reflection
     * @param className full name of class to import with namespace
     * @param methodName public static method name to call
     */
    static void invokeStaticMethod(String className, String methodName) {
        invokeStaticMethod(className, methodName, new Class[0]);
    }

    /**
     * Calls public static method via reflection
     * @param className full name of class to import with namespace
     * @param methodName public static method name to call
     * @param argTypes argument types defined in method for overloading
     * @param args arguments to pass into method
     */
    static void invokeStaticMethod(String className, String methodName, Class<?>[] argTypes, Object ... args) {
        // Same count rule as invokeDynamicMethod; any return value of the target is discarded.
        if (args != null && args.length != argTypes.length) {
            throw new RuntimeException(String.format("Number of passed types (%d) does not match number of passed arguments (%d)", argTypes.length, args.length));
        }
        
        try {
            Class<?> clazz = ReflectionCache.getClass(className);
            Method method = clazz.getMethod(methodName, argTypes);
            method.invoke(null, args);
        } catch (Exception ex) {
            MRGSLog.error(String.format("[REFLECTION] Fail to invoke static method %s.%s via reflection", className, methodName), ex);
            if (THROW_EXCEPTIONS) {
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * Calls public static method via reflection
     * @param className full name of class to import with namespace
     * @param methodName public static method name to call
     */
    static Object invokeStaticMethodWithResult(String className, String methodName) {
        return invokeStaticMethodWithResult(className, methodName, new Class[0]);
    }


    /**
     * Calls public static method via reflection
     * @param className full name of class to import with namespace
     * @param methodName public static method name to call
     * @param argTypes argument types defined in method for overloading
     * @param args arguments to pass into method
     */
    static Object invokeStaticMethodWithResult(String className, String methodName, Class<?>[] argTypes, Object ... args) {
        if (args != null && args.length != argTypes.length) {
            throw new RuntimeException(String.format("Number of passed types (%d) does not match number of passed arguments (%d)", argTypes.length, args.length));
        }

        Object result = null;
        try {
            Class<?> clazz = ReflectionCache.getClass(className);
            Method method = clazz.getMethod(methodName, argTypes);
            result = method.invoke(null, args);
        } catch (Exception ex) {
            MRGSLog.error(String.format("[REFLECTION] Fail to invoke static method %s.%s via reflection", className, methodName), ex);
            if (THROW_EXCEPTIONS) {
                throw new RuntimeException(ex);
            }
        }
        return result;
    }
    
    /**
     * Gets value of a public static field with given class name and field name
     * Expects that class and field names with full namespaces
     * @return Returns static value (if exists). Returns null if reflection error occurs
     */
    static Object getStaticField(String className, String fieldName) {
        try {
            Class<?> clazz = ReflectionCache.getClass(className);
            Field field = clazz.getField(fieldName);
            return field.get(null);
        } catch (Exception ex) {
            MRGSLog.error(String.format("[REFLECTION] Fail to get static field %s.%s via reflection", className, fieldName), ex);
            if (THROW_EXCEPTIONS) {
                throw new RuntimeException(ex);
            }
            return null;
        }
    }

    /**
     * Matches by exact, case-sensitive constant name. A class that is not an enum, or an unknown
     * name, returns null without logging.
     */
    static Object getEnumValue(String enumName, String value) {
        try {
            Class<?> clazz = ReflectionCache.getClass(enumName);
            if (!clazz.isEnum()) {
                return null;
            }
            
            Class<? extends Enum> enumClass = (Class<? extends Enum>) clazz;
            Enum[] values = enumClass.getEnumConstants();
            for (Enum val : values) {
                if (val.name().equals(value)) {
                    return val;
                }
            }
            return null;
        } catch (Exception ex) {
            MRGSLog.error(String.format("[REFLECTION] Fail to get enum value %s.%s via reflection", enumName, value), ex);
            if (THROW_EXCEPTIONS) {
                throw new RuntimeException(ex);
            }
        }
        return null;
    }

    /**
     * Always returns a non-null Instance. On failure it wraps null, and invokeMethod on it logs
     * and returns null.
     */
    static Instance createInstance(String className) {
        
        Instance result = new Instance();
        try {
            Class<?> clazz = ReflectionCache.getClass(className);
            result.create(clazz);
        } catch (Exception ex) {
            MRGSLog.error(String.format("[REFLECTION] Fail to create instance of class %s via reflection", className), ex);
            if (THROW_EXCEPTIONS) {
                throw new RuntimeException(ex);
            }
        }
        
        return result;
    }

    /**
     * Only public constructors are found, and argTypes must match the declared types exactly.
     */
    static Instance createInstance(String className, Class<?>[] argTypes, Object ... args)  {
        
        Instance result = new Instance();
        try {
            Class<?> clazz = ReflectionCache.getClass(className);
            result.create(clazz, argTypes, args);
        } catch (Exception ex) {
            MRGSLog.error(String.format("[REFLECTION] Fail to create instance of class %s via reflection", className), ex);
            if (THROW_EXCEPTIONS) {
                throw new RuntimeException(ex);
            }
        }
        
        return result;
    }
    
    static class Instance {
        
        private Object mInstance;

        Instance() {
            mInstance = null;
        }
        
        Instance(Object instance) {
            mInstance = instance;
        }
        
        Object getOriginalInstance() {
            return mInstance;
        }
        
        private void create(Class<?> clazz) throws IllegalAccessException, InstantiationException {
            // Needs an accessible no-arg constructor. Exceptions thrown by the constructor pass
            // through unwrapped and reach the caller's catch.
            mInstance = clazz.newInstance();
        }

        private void create(Class<?> clazz, Class<?>[] argTypes, Object ... args) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException {
            Constructor ctr = clazz.getConstructor(argTypes);
            mInstance = ctr.newInstance(args);
        }
        
        Object invokeMethod(String methodName) {
            return invokeMethod(methodName, new Class[0]);
        }
        
        Object invokeMethod(String methodName, Class<?>[] argTypes, Object ... args) {
            if (args != null && args.length != argTypes.length) {
                throw new RuntimeException(String.format("Number of passed types (%d) does not match number of passed arguments (%d)", argTypes.length, args.length));
            }

            // This runs after the count check, so mismatched counts throw even on an empty
            // wrapper.
            if (mInstance == null) {
                MRGSLog.error(String.format("[REFLECTION] Cannot call dynamic method %s on null-object", methodName));
                return null;
            }
            
            Object result = null;
            try {
                Class<?> clazz = mInstance.getClass();
                Method method = clazz.getMethod(methodName, argTypes);
                result = method.invoke(mInstance, args);
            } catch (Exception ex) {
                MRGSLog.error(String.format("[REFLECTION] Fail to invoke dynamic method %s.%s via reflection", mInstance.getClass().getName(), methodName), ex);
                if (MRGSReflection.THROW_EXCEPTIONS) {
                    throw new RuntimeException(ex);
                }
            }
            
            return result;
        }
    }

    /**
     * Hashtable makes each call synchronized, but containsKey, get and put are not atomic
     * together. Two threads may both load a class; the later put simply replaces the earlier
     * entry.
     */
    static class ReflectionCache {
        private static final Map<String, Class> CLASS_CACHE;
        static {
            CLASS_CACHE = new Hashtable<String, Class>();
        }
        
        static Class<?> getClass(String className) throws ClassNotFoundException {
            if (CLASS_CACHE.containsKey(className)) {
                return CLASS_CACHE.get(className);
            } else {
                // Failed lookups are not cached, so a missing class is searched again on every
                // call.
                Class result = Class.forName(className);
                CLASS_CACHE.put(className, result);
                return result;
            }
        }
    }
}
