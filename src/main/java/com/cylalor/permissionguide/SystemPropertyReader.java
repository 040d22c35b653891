/*
 * Reads an Android system property by calling the hidden android.os.SystemProperties.get(String)
 * through reflection. If any of the four caught reflection failures occurs, it is printed and the
 * method returns "1.0" instead of a property value.
 */
package com.cylalor.permissionguide;

import java.lang.reflect.InvocationTargetException;

public class SystemPropertyReader {
    public static String getSystemProperty(String key) {
        String value;
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            // get is static, so the receiver passed to invoke is ignored.
            value = (String) clazz.getDeclaredMethod("get", String.class).invoke(clazz, key);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            value = "1.0";
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            value = "1.0";
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            value = "1.0";
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            value = "1.0";
        }
        return value;
    }
}
