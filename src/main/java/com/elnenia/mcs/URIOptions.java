/*
 * Maps option keys to annotated fields by reflection and converts text values to each field's
 * type. populateOptions reads a URI query map and skips unknown keys, while handleJSON rejects
 * them. Both convert values through convert and convertAll and finish by calling validate.
 * JsonParser fields recurse: a fresh instance either parses the text itself or is filled from a
 * JSON object by handleJSON.
 */
package com.elnenia.mcs;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fills @Option fields from a request URI's query or from a JSON object.
 */
public class URIOptions {
    // @Option fields of a class and all its superclasses, made accessible
    private static final ClassValue<List<Field>> optionFields = new ClassValue<>() {
        // Runs once per class. The walk starts at the type itself, so subclass fields come before
        // inherited ones, and Object is never searched.
        @Override
        protected List<Field> computeValue(Class<?> type) {
            List<Field> fields = new ArrayList<>();
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (field.isAnnotationPresent(Option.class)) {
                        // Lets field.set write private fields. It can throw if module rules deny
                        // access.
                        field.setAccessible(true);
                        fields.add(field);
                    }
                }
            }
            return fields;
        }
    };

    private URIOptions() {
    }

    public static boolean hasOptions(Object o) {
        return !optionFields.get(o.getClass()).isEmpty();
    }

    /**
     * Sets each field whose key is in the query. Lists and arrays take every value of the key,
     * other types the first. Keys that match no field are ignored.
     */
    public static void populateOptions(Object o, Map<String, List<String>> query) throws Exception {
        for (Field field : optionFields.get(o.getClass())) {
            // The field name is tried before the aliases. The first key with a non-empty value
            // list wins, and the break skips later keys. So if a query holds both "fields" and
            // "f", the values under "fields" are used.
            for (String key : keys(field)) {
                List<String> values = query.get(key);
                if (values != null && !values.isEmpty()) {
                    Object value = isMulti(field.getType())
                            ? convertAll(field, key, values)
                            : convert(field, field.getType(), key, values.get(0));
                    field.set(o, value);
                    break;
                }
            }
        }
        validate(o);
    }

    /**
     * Sets a field for every key of the JSON object; a key that matches no field is an error.
     * Lists and arrays must be JSON arrays.
     */
    public static void handleJSON(Object o, JSONObject json) throws Exception {
        List<Field> fields = optionFields.get(o.getClass());
        for (String key : json.keySet()) {
            // A key is matched on name or alias; if two fields shared a key, the first in cached
            // order would take it.
            Field field = findField(fields, key);
            if (field == null) {
                throw new IOException("Unknown option '%s'".formatted(key));
            }
            Object value = json.get(key);
            if (isMulti(field.getType())) {
                // A single value given for a list or array field is rejected; it is not wrapped as
                // a one-element list.
                if (!(value instanceof JSONArray array)) {
                    throw new IOException("Option '%s' must be a JSON array".formatted(key));
                }
                List<String> values = new ArrayList<>();
                for (Object element : array) {
                    // Elements go through toText, so a nested object becomes JSON text and a JSON
                    // null becomes a null element.
                    values.add(toText(element));
                }
                field.set(o, convertAll(field, key, values));
            } else {
                // Scalars are also passed as text, so a JSON true becomes "true" and is parsed
                // again by convert.
                field.set(o, convert(field, field.getType(), key, toText(value)));
            }
        }
        validate(o);
    }

    private static List<String> keys(Field field) {
        List<String> keys = new ArrayList<>();
        keys.add(field.getName());
        keys.addAll(List.of(field.getAnnotation(Option.class).aliases()));
        return keys;
    }

    private static Field findField(List<Field> fields, String key) {
        for (Field field : fields) {
            if (keys(field).contains(key)) {
                return field;
            }
        }
        return null;
    }

    private static boolean isMulti(Class<?> type) {
        // Any array type, including primitive arrays such as long[], counts as multi-valued, and
        // so does any List type.
        return type.isArray() || List.class.isAssignableFrom(type);
    }

    // JSON null gives null; objects, arrays, numbers and booleans give their JSON text
    private static String toText(Object value) {
        return value == JSONObject.NULL ? null : value.toString();
    }

    private static void validate(Object o) throws Exception {
        if (o instanceof OptionValidator validator) {
            validator.validate();
        }
    }

    // Converts every value to the element type of an array or List field
    private static Object convertAll(Field field, String key, List<String> values) throws Exception {
        Class<?> type = field.getType();
        if (type.isArray()) {
            // Array.newInstance also builds primitive arrays. Array.set unwraps each converted
            // value, so for a long[] field the Long that convert returns is stored as a long.
            Object array = Array.newInstance(type.getComponentType(), values.size());
            for (int i = 0; i < values.size(); i++) {
                Array.set(array, i, convert(field, type.getComponentType(), key, values.get(i)));
            }
            return array;
        }
        // A raw List, or a List whose type argument is not a plain class, keeps String as the
        // element type.
        Class<?> elementType = String.class;
        if (field.getGenericType() instanceof ParameterizedType pt && pt.getActualTypeArguments()[0] instanceof Class<?> c) {
            elementType = c;
        }
        List<Object> list = new ArrayList<>();
        for (String value : values) {
            list.add(convert(field, elementType, key, value));
        }
        return list;
    }

    private static Object convert(Field field, Class<?> type, String key, String text) throws Exception {
        // Null text gives null for reference types. For primitives it falls through and fails
        // below: null for an int field reaches parseLong as empty text and is reported as an
        // invalid value.
        if (text == null && !type.isPrimitive()) {
            return null;
        }
        if (type == String.class) {
            return text;
        }
        if (type == int.class) {
            // This cast cannot overflow, because parseLong has already capped the value at
            // Integer's range.
            return (int) parseLong(field, key, text, Integer.MIN_VALUE, Integer.MAX_VALUE);
        }
        if (type == long.class) {
            return parseLong(field, key, text, Long.MIN_VALUE, Long.MAX_VALUE);
        }
        if (type == boolean.class) {
            // Only "true" or "false", in any case, is accepted. Boolean.parseBoolean alone would
            // turn any other text into false.
            if ("true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text)) {
                return Boolean.parseBoolean(text);
            }
            throw invalidValue(key, text);
        }
        if (type.isEnum()) {
            for (Object constant : type.getEnumConstants()) {
                if (((Enum<?>) constant).name().equalsIgnoreCase(text)) {
                    return constant;
                }
            }
            throw invalidValue(key, text);
        }
        if (JsonParser.class.isAssignableFrom(type)) {
            return parseJsonParser(type, text);
        }
        throw new IOException("Unsupported type %s for option '%s'".formatted(type.getName(), key));
    }

    // Bounds are the @Option's min and max, narrowed to the type's range
    private static long parseLong(Field field, String key, String text, long typeMin, long typeMax) throws IOException {
        long value;
        try {
            // Surrounding whitespace is trimmed, so " 42 " parses as 42.
            value = Long.parseLong(text == null ? "" : text.trim());
        } catch (NumberFormatException ex) {
            throw invalidValue(key, text);
        }
        Option option = field.getAnnotation(Option.class);
        // With the @Option defaults, min 0 and max Integer.MAX_VALUE, a long field rejects both -1
        // and 3000000000. An int field declared with min -5 accepts values from -5 to 2147483647.
        long min = Math.max(option.min(), typeMin);
        long max = Math.min(option.max(), typeMax);
        if (value < min || value > max) {
            throw new IOException("Option '%s' must be between %d and %d".formatted(key, min, max));
        }
        return value;
    }

    private static IOException invalidValue(String key, String text) {
        return new IOException("Invalid value '%s' for option '%s'".formatted(text, key));
    }

    /**
     * A new instance parses the text; when parseJson returns null the text must be a JSON object
     * that fills the instance.
     */
    private static Object parseJsonParser(Class<?> type, String text) throws Exception {
        // The type needs a no-argument constructor, which may be private; without one this throws
        // NoSuchMethodException.
        Constructor<?> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        JsonParser parser = (JsonParser) constructor.newInstance();
        JsonParser result = parser.parseJson(text);
        // A non-null result is validated here, because the handleJSON path, which validates on its
        // own, is skipped.
        if (result != null) {
            validate(result);
            return result;
        }
        JSONObject json;
        try {
            json = new JSONObject(text);
        } catch (JSONException ex) {
            throw new IOException(parser.getParsingErrorMessage(ex));
        }
        // Filling the instance can recurse into further JsonParser fields; validate runs at the
        // end of handleJSON.
        handleJSON(parser, json);
        return parser;
    }
}
