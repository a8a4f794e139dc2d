package collections;

import java.util.LinkedHashMap;
import java.util.Map;

import util.MapEntry;

public final class MapFactory {
    /** A map of the pairs in their order. */
    public static Map<Object, Object> mapOf(MapEntry... entries) {
        Map<Object, Object> map = new LinkedHashMap<>();
        for (MapEntry entry : entries) {
            map.put(entry.key, entry.value);
        }
        return map;
    }
}
