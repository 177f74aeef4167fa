/* Stand-in of Mojang's JsonOps (DataFixerUpper): DynamicOps over gson's JSON tree. */
package com.mojang.serialization;

import com.google.gson.*;
import java.util.*;

public final class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();

    private JsonOps() {}

    public JsonElement createString(String v) { return new JsonPrimitive(v); }
    public JsonElement createInt(int v) { return new JsonPrimitive(v); }
    public JsonElement createLong(long v) { return new JsonPrimitive(v); }
    public JsonElement createDouble(double v) { return new JsonPrimitive(v); }

    public JsonElement createMap(Map<String, JsonElement> map) {
        JsonObject object = new JsonObject();
        map.forEach(object::add);
        return object;
    }

    public JsonElement createList(List<JsonElement> list) {
        JsonArray array = new JsonArray();
        list.forEach(array::add);
        return array;
    }

    public DataResult<String> getStringValue(JsonElement in) {
        return in instanceof JsonPrimitive p && p.isString() ? DataResult.success(p.getAsString()) : DataResult.error("Not a string: " + in);
    }

    public DataResult<Number> getNumberValue(JsonElement in) {
        return in instanceof JsonPrimitive p && p.isNumber() ? DataResult.success(p.getAsNumber()) : DataResult.error("Not a number: " + in);
    }

    public DataResult<Map<String, JsonElement>> getMap(JsonElement in) {
        if (!(in instanceof JsonObject object)) return DataResult.error("Not an object: " + in);
        Map<String, JsonElement> map = new LinkedHashMap<>();
        object.entrySet().forEach(e -> map.put(e.getKey(), e.getValue()));
        return DataResult.success(map);
    }

    public DataResult<List<JsonElement>> getList(JsonElement in) {
        if (!(in instanceof JsonArray array)) return DataResult.error("Not an array: " + in);
        List<JsonElement> list = new ArrayList<>();
        array.forEach(list::add);
        return DataResult.success(list);
    }
}
