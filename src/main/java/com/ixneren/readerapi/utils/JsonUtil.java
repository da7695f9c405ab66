/*
 * Maps JSON text to Java objects and back by reflection. fromJson and parseList parse with
 * org.json and hand each value to convert, which picks a branch by the target's raw class:
 * scalars, enums, collections, arrays, String-keyed maps, and finally beans built through their
 * no-argument constructor and filled field by field. toJson goes the other way through wrap, which
 * recurses into the same shapes and turns beans into JSONObjects. Both directions take their field
 * list from fields, so one bean's JSON keys match in both directions.
 */
package com.ixneren.readerapi.utils;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * JSON to bean and back through org.json and reflection: each non-static, non-transient field
 * (own and inherited) maps to the JSON key of the same name. Lists, nested beans, maps with
 * String keys, enums and the primitive types are handled.
 */
public class JsonUtil {

    /** The bean parsed from json, or null when json is empty or not an object of that shape. */
    public static <T> T fromJson(String json, Class<T> cls) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            // A top-level value that isn't a JSON object fails in the JSONObject constructor. The
            // error is logged and null is returned, as for any other parse failure.
            return cls.cast(convert(new JSONObject(json), cls));
        } catch (Exception e) {
            Logger.error("JsonUtil", "fromJson " + cls.getSimpleName() + " failed: " + e);
            return null;
        }
    }

    /** The beans parsed from a JSON array; empty when json is empty or unreadable. */
    public static <T> List<T> parseList(String json, Class<T> cls) {
        List<T> list = new ArrayList<T>();
        if (TextUtils.isEmpty(json)) {
            return list;
        }
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                // Each element converts on its own. An error part-way keeps the elements already
                // added, so the list can come back partly filled.
                list.add(cls.cast(convert(array.opt(i), cls)));
            }
        } catch (Exception e) {
            Logger.error("JsonUtil", "parseList " + cls.getSimpleName() + " failed: " + e);
        }
        return list;
    }

    public static String toJson(Object bean) {
        if (bean == null) {
            // This is the JSON literal text, unlike the Java null returned on failure.
            return "null";
        }
        try {
            Object value = wrap(bean);
            // Bare strings need quoting to be valid JSON, and enums and chars arrive here as
            // strings through wrap. For example, toJson("ab") gives "\"ab\"". JSONObject,
            // JSONArray, Number and Boolean values print themselves.
            return value instanceof String ? JSONObject.quote((String) value) : value.toString();
        } catch (Exception e) {
            Logger.error("JsonUtil", "toJson failed: " + e);
            return null;
        }
    }

    private static Object convert(Object value, Type type) throws Exception {
        // JSON null and absent elements both become Java null. convert's bean branch then leaves
        // primitive fields untouched.
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        // Generic types such as List<Book> reduce to List here. The type argument is read again
        // later for the elements.
        Class<?> raw = rawClass(type);
        if (raw == String.class) {
            // Any JSON value becomes its text. For example, 12 becomes "12", and a nested object
            // becomes its JSON text.
            return value.toString();
        }
        if (raw == int.class || raw == Integer.class) {
            // Numbers are narrowed, so 3.9 becomes 3. Strings are trimmed and parsed, so " 42 "
            // becomes 42. Text that isn't a number throws, which aborts the whole fromJson call.
            return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim());
        }
        if (raw == long.class || raw == Long.class) {
            return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
        }
        if (raw == double.class || raw == Double.class) {
            return value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(value.toString().trim());
        }
        if (raw == float.class || raw == Float.class) {
            return value instanceof Number ? ((Number) value).floatValue() : Float.parseFloat(value.toString().trim());
        }
        if (raw == short.class || raw == Short.class) {
            return value instanceof Number ? ((Number) value).shortValue() : Short.parseShort(value.toString().trim());
        }
        if (raw == boolean.class || raw == Boolean.class) {
            if (value instanceof Number) {
                // Numeric booleans read 0 as false and any other number as true. Strings are true
                // only for "true", ignoring case.
                return ((Number) value).intValue() != 0;
            }
            return Boolean.parseBoolean(value.toString().trim());
        }
        if (raw.isEnum()) {
            for (Object constant : raw.getEnumConstants()) {
                // Enums match on the exact constant name, the same form wrap writes. An unknown
                // name yields null.
                if (((Enum<?>) constant).name().equals(value.toString())) {
                    return constant;
                }
            }
            return null;
        }
        if (raw == Object.class || raw == JSONObject.class || raw == JSONArray.class) {
            return value;
        }
        if (List.class.isAssignableFrom(raw) || Collection.class.isAssignableFrom(raw)) {
            if (!(value instanceof JSONArray)) {
                return null;
            }
            // A raw List, with no type argument, keeps its elements as org.json values because
            // their type falls back to Object.
            Type item = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[0] : Object.class;
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < array.length(); i++) {
                list.add(convert(array.opt(i), item));
            }
            return list;
        }
        if (raw.isArray()) {
            if (!(value instanceof JSONArray)) {
                return null;
            }
            JSONArray array = (JSONArray) value;
            // The Java array takes the JSON array's length. Each slot converts to the component
            // type.
            Object result = java.lang.reflect.Array.newInstance(raw.getComponentType(), array.length());
            for (int i = 0; i < array.length(); i++) {
                java.lang.reflect.Array.set(result, i, convert(array.opt(i), raw.getComponentType()));
            }
            return result;
        }
        if (Map.class.isAssignableFrom(raw)) {
            if (!(value instanceof JSONObject)) {
                return null;
            }
            // The value type is the second type argument, and keys stay Strings. LinkedHashMap
            // keeps the order that keys() yields.
            Type item = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[1] : Object.class;
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            JSONObject object = (JSONObject) value;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, convert(object.opt(key), item));
            }
            return map;
        }
        // A bean target needs a JSON object. Anything else, such as a number, yields null for that
        // field.
        if (!(value instanceof JSONObject)) {
            return null;
        }
        JSONObject object = (JSONObject) value;
        // The bean class must declare a no-argument constructor, private or not. Without one the
        // exception reaches the caller's catch.
        java.lang.reflect.Constructor<?> ctor = raw.getDeclaredConstructor();
        ctor.setAccessible(true);
        Object bean = ctor.newInstance();
        for (Field field : fields(raw)) {
            // Only keys present in the JSON are assigned. Other fields keep what the constructor
            // set.
            if (object.has(field.getName())) {
                Object fieldValue = convert(object.opt(field.getName()), field.getGenericType());
                // A null can't go into a primitive field, so it is skipped. For example,
                // "count":null leaves an int count at its initial value.
                if (fieldValue != null || !field.getType().isPrimitive()) {
                    field.set(bean, fieldValue);
                }
            }
        }
        return bean;
    }

    private static Object wrap(Object value) throws Exception {
        if (value == null) {
            // A null becomes JSONObject.NULL when it sits inside a collection, array or map. Null
            // bean fields are left out below instead.
            return JSONObject.NULL;
        }
        if (value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof JSONObject || value instanceof JSONArray) {
            return value;
        }
        if (value instanceof Character || value instanceof Enum) {
            // Enums are written by name so convert can look them up again.
            return value instanceof Enum ? ((Enum<?>) value).name() : value.toString();
        }
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value) {
                array.put(wrap(item));
            }
            return array;
        }
        if (value.getClass().isArray()) {
            JSONArray array = new JSONArray();
            int length = java.lang.reflect.Array.getLength(value);
            for (int i = 0; i < length; i++) {
                array.put(wrap(java.lang.reflect.Array.get(value, i)));
            }
            return array;
        }
        JSONObject object = new JSONObject();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                object.put(String.valueOf(entry.getKey()), wrap(entry.getValue()));
            }
            return object;
        }
        for (Field field : fields(value.getClass())) {
            Object fieldValue = field.get(value);
            // Null fields are omitted. On the way back, absent keys leave those fields at their
            // defaults.
            if (fieldValue != null) {
                object.put(field.getName(), wrap(fieldValue));
            }
        }
        return object;
    }

    private static List<Field> fields(Class<?> cls) {
        List<Field> list = new ArrayList<Field>();
        // The walk goes from the class up through its superclasses, stopping before Object. A
        // subclass's fields come before the inherited ones.
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int mod = field.getModifiers();
                // Synthetic fields are skipped, such as an inner class's reference to its outer
                // instance. Otherwise that reference would turn into a JSON key.
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || field.isSynthetic()) {
                    continue;
                }
                // setAccessible lets private fields be read and written without getters or
                // setters.
                field.setAccessible(true);
                list.add(field);
            }
        }
        return list;
    }

    private static Class<?> rawClass(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        }
        if (type instanceof ParameterizedType) {
            return (Class<?>) ((ParameterizedType) type).getRawType();
        }
        // Wildcards and type variables become Object, so their values pass through convert
        // unchanged.
        return Object.class;
    }
}
