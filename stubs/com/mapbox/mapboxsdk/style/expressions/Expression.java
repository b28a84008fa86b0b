// Stand-in for the maps SDK's style expressions: an expression is kept as its JSON array form
// (["operator", arguments...]), which is what a style holds and what toArray hands out.
package com.mapbox.mapboxsdk.style.expressions;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

/**
 * The stub keeps each expression as a Gson JSON tree: call builds the ["operator", args...] array
 * directly, interpolate appends each stop's input and output, and toArray turns the tree back into
 * nested Object arrays.
 */
public class Expression {

    final JsonElement json;

    Expression(JsonElement json) {
        this.json = json;
    }

    private static Expression call(String operator, Object... arguments) {
        JsonArray array = new JsonArray();
        array.add(operator);
        for (Object argument : arguments) {
            array.add(toJson(argument));
        }
        return new Expression(array);
    }

    private static JsonElement toJson(Object value) {
        if (value instanceof Expression) {
            return ((Expression) value).json;
        } else if (value instanceof Number) {
            return new JsonPrimitive((Number) value);
        } else if (value instanceof Boolean) {
            return new JsonPrimitive((Boolean) value);
        } else if (value == null) {
            return JsonNull.INSTANCE;
        }
        return new JsonPrimitive(value.toString());
    }

    private static Object fromJson(JsonElement element) {
        if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            Object[] result = new Object[array.size()];
            for (int i = 0; i < array.size(); i++) {
                result[i] = fromJson(array.get(i));
            }
            return result;
        } else if (element.isJsonPrimitive()) {
            JsonPrimitive primitive = element.getAsJsonPrimitive();
            if (primitive.isNumber()) {
                return primitive.getAsNumber();
            } else if (primitive.isBoolean()) {
                return primitive.getAsBoolean();
            }
            return primitive.getAsString();
        } else if (element.isJsonNull()) {
            return null;
        }
        return element.toString();
    }

    /**
     * Parses an expression written as JSON, e.g. ["==", ["get", "level"], 1].
     */
    public static Expression raw(String expression) {
        return new Expression(JsonParser.parseString(expression));
    }

    /**
     * The expression as nested Object arrays of strings, numbers and booleans.
     */
    public Object[] toArray() {
        Object result = fromJson(json);
        return result instanceof Object[] ? (Object[]) result : new Object[]{result};
    }

    public static Expression zoom() {
        return call("zoom");
    }

    public static Expression rgba(Number red, Number green, Number blue, Number alpha) {
        return call("rgba", red, green, blue, alpha);
    }

    public static Interpolator exponential(Number base) {
        return new Interpolator(call("exponential", base).json);
    }

    public static Stop stop(Object input, Object output) {
        return new Stop(input, output);
    }

    public static Expression interpolate(Interpolator interpolation, Expression number, Stop... stops) {
        JsonArray array = call("interpolate", interpolation, number).json.getAsJsonArray();
        for (Stop stop : stops) {
            array.add(toJson(stop.input));
            array.add(toJson(stop.output));
        }
        return new Expression(array);
    }

    @Override
    public String toString() {
        return json.toString();
    }

    public static class Interpolator extends Expression {
        Interpolator(JsonElement json) {
            super(json);
        }
    }

    public static class Stop {
        private final Object input;
        private final Object output;

        Stop(Object input, Object output) {
            this.input = input;
            this.output = output;
        }
    }
}
