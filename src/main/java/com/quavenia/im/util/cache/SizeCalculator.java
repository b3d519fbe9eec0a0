/*
 * Gives rough byte counts from fixed charges per type, walks maps entry by entry and sends any
 * other object to the rule for its runtime type. A value it cannot classify raises SizeException,
 * and that aborts the whole measurement, including any map that contains the value.
 */
package com.quavenia.im.util.cache;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

/** Approximate in-memory sizes in bytes, for cache accounting. */
public class SizeCalculator {
    public static int sizeOf(String s) {
        // Example: "abc" gives 40 + 2 * 3 = 46, and null gives 0.
        return s == null ? 0 : 40 + 2 * s.length();
    }

    public static int sizeOf(Map<?, ?> map) throws SizeException {
        if (map == null) {
            return 0;
        }
        int size = 36;
        for (Map.Entry<?, ?> e : map.entrySet()) {
            // Key and value go through the Object overload, so each one is sized by its own
            // runtime type. Example: {"ab": 5} gives 36 + 32 + 44 + 16 = 128.
            size += 32 + sizeOf(e.getKey()) + sizeOf(e.getValue());
        }
        return size;
    }

    /** Strings, maps, numbers, booleans, CachedSizeable and Parcelable objects; others throw. */
    public static int sizeOf(Object o) throws SizeException {
        // The checks run in this order, so a String or Map that also implements CachedSizeable is
        // charged by the String or Map rule.
        if (o == null) {
            return 0;
        } else if (o instanceof String) {
            return sizeOf((String) o);
        } else if (o instanceof Map) {
            return sizeOf((Map<?, ?>) o);
        } else if (o instanceof Number || o instanceof Boolean || o instanceof Character) {
            return 16;
        } else if (o instanceof CachedSizeable) {
            return ((CachedSizeable) o).getCachedSize();
        } else if (o instanceof Parcelable) {
            Parcel parcel = Parcel.obtain();
            try {
                // writeParcelable writes the class name before the contents, so the count includes
                // it. The recycle in finally returns the Parcel to the pool even when writing
                // throws.
                parcel.writeParcelable((Parcelable) o, 0);
                return 16 + parcel.dataSize();
            } finally {
                parcel.recycle();
            }
        }
        throw new SizeException("cannot compute the size of " + o.getClass().getName());
    }
}
