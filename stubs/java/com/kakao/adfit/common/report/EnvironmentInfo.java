// Stand-in for the Kakao AdFit SDK (not served by any registry): lists a class's public static
// String constants and the results of its public static no-arg String/File getters as
// "name=value" lines, read by reflection.
package com.kakao.adfit.common.report;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Comparator;

public final class EnvironmentInfo {
    private EnvironmentInfo() {
    }

    public static String get(Class<?> cls) {
        StringBuilder result = new StringBuilder();
        Field[] fields = cls.getFields();
        Arrays.sort(fields, Comparator.comparing(Field::getName));
        for (Field field : fields) {
            try {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == String.class) {
                    appendLine(result, field.getName(), field.get(null));
                }
            } catch (Throwable t) {
                // A member that cannot be read is left out.
            }
        }
        Method[] methods = cls.getMethods();
        Arrays.sort(methods, Comparator.comparing(Method::getName));
        for (Method method : methods) {
            try {
                Class<?> type = method.getReturnType();
                if (Modifier.isStatic(method.getModifiers()) && method.getParameterTypes().length == 0
                        && (type == String.class || type == File.class)) {
                    appendLine(result, method.getName(), method.invoke(null));
                }
            } catch (Throwable t) {
                // A member that cannot be read is left out.
            }
        }
        return result.toString();
    }

    private static void appendLine(StringBuilder result, String name, Object value) {
        if (result.length() > 0) {
            result.append('\n');
        }
        result.append(name).append('=').append(value);
    }
}
