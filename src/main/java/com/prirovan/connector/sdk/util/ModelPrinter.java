package com.prirovan.connector.sdk.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;

/**
 * Prints an object's fields for logs: Name{field=value, ...}, fields of its superclasses
 * included; values are printed by their own toString, arrays element by element.
 */
public final class ModelPrinter {

    private ModelPrinter() {
    }

    public static String printCompleteObject(Object object) {
        if (object == null) {
            return "null";
        }
        StringBuilder out = new StringBuilder(object.getClass().getSimpleName()).append('{');
        String separator = "";
        for (Class<?> type = object.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                    continue;
                }
                out.append(separator).append(field.getName()).append('=');
                separator = ", ";
                try {
                    field.setAccessible(true);
                    Object value = field.get(object);
                    String text = Arrays.deepToString(new Object[] {value});
                    out.append(text, 1, text.length() - 1);
                } catch (IllegalAccessException | RuntimeException e) {
                    out.append('?');
                }
            }
        }
        return out.append('}').toString();
    }
}
