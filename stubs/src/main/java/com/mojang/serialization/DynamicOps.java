/* Stand-in of Mojang's DynamicOps (DataFixerUpper): builds and reads values of one data format. */
package com.mojang.serialization;

import java.util.*;

public interface DynamicOps<T> {
    T createString(String value);
    T createInt(int value);
    T createLong(long value);
    T createDouble(double value);
    T createMap(Map<String, T> map);
    T createList(List<T> list);
    DataResult<String> getStringValue(T input);
    DataResult<Number> getNumberValue(T input);
    DataResult<Map<String, T>> getMap(T input);
    DataResult<List<T>> getList(T input);
}
