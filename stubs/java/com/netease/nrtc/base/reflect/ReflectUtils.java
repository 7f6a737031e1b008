// Stand-in for NetEase NRTC's reflection helper (SDK internals).
package com.netease.nrtc.base.reflect;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;

public final class ReflectUtils {
    public static Field[] getFields(Class<?> c) {
        return c.getDeclaredFields();
    }

    public static <T extends Annotation> T getAnnotation(Field field, Class<T> type) {
        return field.getAnnotation(type);
    }
}
