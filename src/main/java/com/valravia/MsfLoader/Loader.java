/*
 * The native MsfLoader library that this class opens can't be had. Under Robolectric,
 * robolectric.properties lists this package in instrumentedPackages, so System.loadLibrary is a
 * no-op and the natives answer 0: createTypeface then gives null and text falls back to the
 * default font. The .msf fonts in assets/fonts are copies of DejaVuSans.
 */
package com.valravia.MsfLoader;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Build;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

@SuppressWarnings("JniMissingFunction")
public class Loader {

    static {
        // Must load before any native method below is called.
        System.loadLibrary("MsfLoader");
    }

    /**
     * Create Typeface To work on all Android Versions
     * @param context - Application Context
     * @param fontpath - Font Path located on Assets folder, example "fonts/IRANSansMobile.ttf"
     * @return Customized Typeface
     */
    public static Typeface createTypeface(Context context, String fontpath) {
        // The native side reads the font through the AssetManager, so fontpath is relative to the
        // assets folder.
        long nativeSkia = nativeCreateTypeface(context, context.getResources().getAssets(), fontpath);
        // The returned handle is wrapped differently by platform level: below API 21 it goes
        // straight to the Typeface constructor, from 21 on it is added to a FontFamily first.
        return Build.VERSION.SDK_INT < 21 ? typefaceFromNative(nativeSkia) : createFromSkia(nativeSkia);
    }

    /**
     * Create Typeface To work on all Android Versions
     * @param context - Application Context
     * @param fontpath - Path of the font file
     * @return Customized Typeface
     */
    public static Typeface createTypefaceFromFile(Context context, String fontpath) {
        long nativeSkia = nativeCreateTypefaceFromFile(context, fontpath);
        return Build.VERSION.SDK_INT < 21 ? typefaceFromNative(nativeSkia) : createFromSkia(nativeSkia);
    }

    /**supporting methods region*/
    public static Typeface typefaceFromNative(long nativeSkia) {
        Typeface retv = null;
        try {
            // Takes the first declared constructor and checks its first parameter type, because
            // some platform levels take an int native handle and others a long.
            Constructor<?> cons = Typeface.class.getDeclaredConstructors()[0];
            cons.setAccessible(true);
            String sg = cons.getParameterTypes()[0].toString();
            if (sg.equals("int")) {
                // Narrowing to int here keeps only the low 32 bits of the handle.
                retv = (Typeface) cons.newInstance((int) nativeSkia);
            } else {
                retv = (Typeface) cons.newInstance(nativeSkia);
            }

        } catch (final Exception e) {
            // Any reflection failure is swallowed and null is returned, so callers must handle a
            // null Typeface.
            System.out.println(e.toString());
        }
        return retv;
    }

    public static Typeface createFromSkia(long nativeSkia) {
        Typeface retv = null;
        try {
            // Reflection on the hidden FontFamily class; if it or its mNativePtr field is absent,
            // the catch returns null.
            Class<?> classFontFamily = Class.forName("android.graphics.FontFamily");
            Object fontFamily = classFontFamily.newInstance();

            Field field = fontFamily.getClass().getDeclaredField("mNativePtr");
            field.setAccessible(true);
            long nativePtr = (long) field.get(fontFamily);
            // The native font is attached to the family's native pointer before the family is
            // wrapped in an array.
            nativeFontFamilyAddFont(nativePtr, nativeSkia);

            // A typed one-element FontFamily array is required, since the target method takes
            // FontFamily[] rather than Object[].
            Object array = Array.newInstance(classFontFamily, 1);
            Array.set(array, 0, fontFamily);

            retv = createFromFamiliesWithDefault(array);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retv;
    }

    private static Typeface createFromFamiliesWithDefault(Object array) {
        try {
            Method reflectMethod;
            Method[] methods = Typeface.class.getDeclaredMethods();
            // Methods are matched by name only; the first one named createFromFamiliesWithDefault
            // is invoked with the array as its sole argument.
            for (Method m : methods) {
                if (m.getName().equals("createFromFamiliesWithDefault")) {
                    reflectMethod = m;
                    Object[] args = new Object[1];
                    args[0] = array;
                    return (Typeface) reflectMethod.invoke(null, args);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when no method of that name exists or invocation threw.
        return null;
    }

    //region native defined
    private static native long nativeCreateTypeface(Context context, AssetManager mgr, String fontpath);
    private static native long nativeCreateTypefaceFromFile(Context context, String fontpath);
    private static native int nativeFontFamilyAddFont(long nPtr, long nSkia);
    //endregion
}
