/*
 * A HashMap whose get returns a fixed fallback for absent keys.
 */
package com.eldelia.UtopiaGL;

import java.util.HashMap;

public class HashMapWithDefaultValue<K, V> extends HashMap<K, V> {

    private V defaultValue;

    protected HashMapWithDefaultValue(V defaultValue) {
        this.defaultValue = defaultValue;
    }

    @Override
    public V get(Object key) {
        V result = super.get(key);

        // A key stored with a null value still returns null; only absent keys get the default.
        if (result == null && !this.containsKey(key)) {
            result = defaultValue;
        }

        return result;
    }
}
