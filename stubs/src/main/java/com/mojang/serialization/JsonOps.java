/* Stand-in of Mojang's JsonOps (DataFixerUpper): DynamicOps that build gson's JSON tree; reading it is unsupported. */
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

    /**
     * Unlike the library's JsonOps, which reads values back out of a JSON tree, every read method
     * here throws UnsupportedOperationException.
     */
    public DataResult<String> getStringValue(JsonElement in) { throw new UnsupportedOperationException(); }
    public DataResult<Number> getNumberValue(JsonElement in) { throw new UnsupportedOperationException(); }
    public DataResult<Map<String, JsonElement>> getMap(JsonElement in) { throw new UnsupportedOperationException(); }
    public DataResult<List<JsonElement>> getList(JsonElement in) { throw new UnsupportedOperationException(); }
}
