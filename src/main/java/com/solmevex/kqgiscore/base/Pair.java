package com.solmevex.kqgiscore.base;

import java.util.Objects;

/**
 * Key and value held together; tiledDatasets answers maps keyed by Pair, so equality is on both
 * parts.
 */
public class Pair<K, V> {
    private K key;
    private V value;

    public Pair(K key, V value) {
        set(key, value);
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }

    /**
     * Changing key or value changes hashCode, so a Pair must not be set again while it is a key in
     * a hash map or set.
     */
    public void set(K key, V value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public int hashCode() {
        // A null key or value hashes without error, and equals treats two nulls as equal.
        return Objects.hash(key, value);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        Pair<?, ?> pair = (Pair<?, ?>) o;
        return Objects.equals(key, pair.key) && Objects.equals(value, pair.value);
    }
}
