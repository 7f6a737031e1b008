/*
 * Walks the object's class chain by reflection and stops at the first framework class. In every
 * app-declared instance field whose type is a Handler, it removes all pending work. Errors on a
 * single field are logged, and the walk goes on.
 */
package com.obtazo.library.util;

import android.os.Handler;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Clears the Handlers an activity or fragment holds when it is destroyed, so no message
 * runs on it later.
 */
public final class DestoryUtil {

    private DestoryUtil() {
    }

    public static void onDestory(Object o) {
        for (Class<?> c = o.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            // Only fields declared by the app's own classes are touched; framework superclasses
            // are left alone.
            if (c.getName().startsWith("android.")) {
                break;
            }
            for (Field f : c.getDeclaredFields()) {
                // Static handlers are skipped because they are shared by every instance, not owned
                // by this one.
                if (Modifier.isStatic(f.getModifiers()) || !Handler.class.isAssignableFrom(f.getType())) {
                    continue;
                }
                try {
                    f.setAccessible(true);
                    Handler h = (Handler) f.get(o);
                    if (h != null) {
                        // A null token removes every pending callback and message of that handler.
                        h.removeCallbacksAndMessages(null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
