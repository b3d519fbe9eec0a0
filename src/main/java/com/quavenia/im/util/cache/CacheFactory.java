/*
 * createCache returns a DefaultCache named for logging. Every public operation holds the cache's
 * lock. Reads first purge expired entries from the head of insertion order, while put and
 * setMaxCacheSize evict from the head until the summed sizes fit the maximum.
 */
package com.quavenia.im.util.cache;

import com.quavenia.im.util.log.JXLog;

import java.util.AbstractMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** Creates the SDK's named caches (unlimited size, no expiry until set). */
public class CacheFactory {
    public static <K, V> ExpiringCache<K, V> createCache(String name) {
        // Starts with maxSize and expiry at -1, so nothing is evicted or expires until the setters
        // are called.
        return new DefaultCache<K, V>(name);
    }

    /**
     * LinkedHashMap in insertion order, guarded by this object's lock. Expired entries are dropped
     * on access; beyond the maximum size the oldest go (sizes taken at put while a maximum is set).
     * entrySet(), keySet() and values() are snapshots, so they can be iterated while others write.
     */
    private static final class DefaultCache<K, V> extends AbstractMap<K, V> implements ExpiringCache<K, V> {
        private static final class Item<V> {
            final V value;
            /**
             * Stamped when the Item is built, and put always builds a new Item, so map order
             * equals time order; purge relies on that.
             */
            final long time = System.currentTimeMillis();
            /**
             * 0 when no maximum was set at put time or when sizing failed.
             */
            final long size;

            Item(V value, long size) {
                this.value = value;
                this.size = size;
            }
        }

        /**
         * Used only in log messages.
         */
        private final String name;
        private final LinkedHashMap<K, Item<V>> map = new LinkedHashMap<K, Item<V>>();
        private long maxSize = -1L;
        private long expiry = -1L;
        /**
         * Sum of the size of every Item in map, kept in step by put, remove, purge, evict and
         * clear.
         */
        private long totalSize;

        DefaultCache(String name) {
            this.name = name;
        }

        @Override
        public synchronized void setMaxCacheSize(long maxSize) {
            this.maxSize = maxSize;
            // Lowering the maximum evicts at once. Entries put while no maximum was set weigh 0 in
            // that count.
            evict();
        }

        @Override
        public synchronized void setExpiry(long expiry) {
            this.expiry = expiry;
            // Applied at once, so shortening the expiry drops already-old entries immediately.
            purge();
        }

        @Override
        public synchronized V get(Object key) {
            purge();
            Item<V> item = map.get(key);
            return item == null ? null : item.value;
        }

        @Override
        public synchronized boolean containsKey(Object key) {
            purge();
            return map.containsKey(key);
        }

        @Override
        public synchronized V put(K key, V value) {
            // Removing first takes the old size out of totalSize. It also re-adds a replaced key
            // at the end with a new time, so an update counts as the newest entry.
            V old = remove(key);
            Item<V> item = new Item<V>(value, sizeOf(value));
            map.put(key, item);
            totalSize += item.size;
            // Eviction starts from the oldest entry. With max 100, sizes 40 and 40, putting 50
            // makes the total 130; dropping the first 40 leaves 90. A value larger than the
            // maximum evicts everything, itself included.
            evict();
            return old;
        }

        @Override
        public synchronized V remove(Object key) {
            Item<V> item = map.remove(key);
            if (item == null) {
                return null;
            }
            // No purge here; the removed item's size leaves totalSize whether or not it had
            // expired.
            totalSize -= item.size;
            return item.value;
        }

        @Override
        public synchronized void clear() {
            map.clear();
            totalSize = 0;
        }

        @Override
        public synchronized int size() {
            purge();
            return map.size();
        }

        @Override
        public synchronized Set<Map.Entry<K, V>> entrySet() {
            purge();
            // The copy is detached, so the returned set does not follow later changes and writes
            // to it do not reach the cache.
            Map<K, V> copy = new LinkedHashMap<K, V>();
            for (Map.Entry<K, Item<V>> e : map.entrySet()) {
                copy.put(e.getKey(), e.getValue().value);
            }
            return copy.entrySet();
        }

        private long sizeOf(V value) {
            // With no maximum, sizes are not computed at all and SizeCalculator is never called on
            // put.
            if (maxSize < 0) {
                return 0;
            }
            try {
                return SizeCalculator.sizeOf(value);
            } catch (SizeException e) {
                JXLog.e(JXLog.Module.message, "cache", "size", name + ": " + e.getMessage(), e);
                return 0;
            }
        }

        private void purge() {
            if (expiry < 0) {
                return;
            }
            // Entries stamped at or before now minus expiry are dropped. With expiry 1000 at time
            // 5000, times up to 4000 go and 4001 stays.
            long oldest = System.currentTimeMillis() - expiry;
            Iterator<Item<V>> it = map.values().iterator();
            while (it.hasNext()) {
                Item<V> item = it.next();
                // Stops at the first fresh entry, because every later entry is newer.
                if (item.time > oldest) {
                    break;
                }
                totalSize -= item.size;
                it.remove();
            }
        }

        private void evict() {
            Iterator<Item<V>> it = map.values().iterator();
            // Iterates from the oldest entry; a maxSize of -1 stops the loop at once.
            while (maxSize >= 0 && totalSize > maxSize && it.hasNext()) {
                totalSize -= it.next().size;
                it.remove();
            }
        }
    }
}
