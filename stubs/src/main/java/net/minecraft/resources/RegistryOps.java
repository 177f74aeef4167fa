/* Stand-in of the game's RegistryOps: the stand-in's registries are static, so it only delegates every call. */
package net.minecraft.resources;

import com.mojang.serialization.*;
import java.util.*;
import net.minecraft.core.RegistryAccess;

public record RegistryOps<T>(DynamicOps<T> delegate) implements DynamicOps<T> {
    /**
     * The registries argument is ignored here; the game's RegistryOps uses it to resolve registry
     * entries while encoding and decoding.
     */
    public static <T> RegistryOps<T> create(DynamicOps<T> delegate, RegistryAccess registries) { return new RegistryOps<>(delegate); }

    public T createString(String v) { return delegate.createString(v); }
    public T createInt(int v) { return delegate.createInt(v); }
    public T createLong(long v) { return delegate.createLong(v); }
    public T createDouble(double v) { return delegate.createDouble(v); }
    public T createMap(Map<String, T> map) { return delegate.createMap(map); }
    public T createList(List<T> list) { return delegate.createList(list); }
    public DataResult<String> getStringValue(T in) { return delegate.getStringValue(in); }
    public DataResult<Number> getNumberValue(T in) { return delegate.getNumberValue(in); }
    public DataResult<Map<String, T>> getMap(T in) { return delegate.getMap(in); }
    public DataResult<List<T>> getList(T in) { return delegate.getList(in); }
}
