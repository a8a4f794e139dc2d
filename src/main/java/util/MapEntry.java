/*
 * Pairs a key with a value, both fixed once at construction.
 */
package util;

/** A key/value pair. */
public final class MapEntry {
    public final Object key;
    public final Object value;

    public MapEntry(Object key, Object value) {
        this.key = key;
        this.value = value;
    }
}
