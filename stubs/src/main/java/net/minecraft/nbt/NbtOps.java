/* Stand-in of the game's NbtOps: the serialization library's view of NBT tags. */
package net.minecraft.nbt;

import com.mojang.serialization.*;
import java.util.*;

public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {}

    public Tag createString(String v) { return new StringTag(v); }
    public Tag createInt(int v) { return new IntTag(v); }
    public Tag createLong(long v) { return new LongTag(v); }
    public Tag createDouble(double v) { return new DoubleTag(v); }

    public Tag createMap(Map<String, Tag> map) {
        CompoundTag tag = new CompoundTag();
        map.forEach(tag::put);
        return tag;
    }

    /**
     * Always a ListTag here; the game's NbtOps turns a list holding only byte, int or long tags
     * into the matching array tag.
     */
    public Tag createList(List<Tag> list) {
        ListTag tag = new ListTag();
        tag.addAll(list);
        return tag;
    }

    public DataResult<String> getStringValue(Tag in) {
        return in instanceof StringTag t ? DataResult.success(t.value()) : DataResult.error("Not a string: " + in);
    }

    public DataResult<Number> getNumberValue(Tag in) {
        return in instanceof NumericTag t ? DataResult.success(t.box()) : DataResult.error("Not a number: " + in);
    }

    public DataResult<Map<String, Tag>> getMap(Tag in) {
        if (!(in instanceof CompoundTag t)) return DataResult.error("Not a compound: " + in);
        Map<String, Tag> map = new LinkedHashMap<>();
        for (String key : t.keySet()) map.put(key, t.get(key));
        return DataResult.success(map);
    }

    public DataResult<List<Tag>> getList(Tag in) {
        if (in instanceof ListTag t) return DataResult.success(new ArrayList<>(t));
        if (!(in instanceof LongArrayTag t)) return DataResult.error("Not a list: " + in);
        List<Tag> list = new ArrayList<>();
        for (long v : t.data()) list.add(new LongTag(v));
        return DataResult.success(list);
    }
}
