/*
 * JUnit tests, without Android, of library routines reached through the app's classes: an AES
 * cipher pair built from two byte arrays, a depth-first dependency ordering that rejects cycles, a
 * bounded object pool with a sequence drawn from it, map sizing and building from pairs, and a
 * lazy value whose initializer may fail. Each test builds its own objects, so no state carries
 * from one test to the next.
 */
package library;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import androidx.collection.ArrayMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;

import org.junit.Test;

import app.net.NetDeviceManager;
import kotlin.collections.MapsKt;
import pool.ObjectPool;
import sequence.PoolSequence;
import util.arrays.MapUtils;
import util.core.Lazy;
import util.core.Pair;

/** Library copies whose public entries do their job without Android. */
public class LibraryCopiesTest {

    @Test
    public void aesCfbPairDecryptsWhatItEncrypts() throws Exception {
        // 37 bytes is not a multiple of the 16-byte block, so the equal length checked below shows
        // the cipher adds no padding.
        byte[] input = "BluFi frame of odd length: 37 bytes..".getBytes("US-ASCII");
        NetDeviceManager ciphers = new NetDeviceManager("0123456789abcdef".getBytes("US-ASCII"), "fedcba9876543210".getBytes("US-ASCII"));

        // The object in callbackTarget encrypts and the one in cipher decrypts.
        byte[] encrypted = ((Cipher) ciphers.callbackTarget).doFinal(input);
        assertEquals(input.length, encrypted.length);
        assertFalse(Arrays.equals(input, encrypted));
        assertArrayEquals(input, ((Cipher) ciphers.cipher).doFinal(encrypted));
    }

    @Test
    public void visitPutsDependenciesFirstOnceAndRejectsCycles() {
        // The graph's edges live in the ArrayMap held in outputStream, each node mapped to the
        // list of nodes it depends on.
        NetDeviceManager graph = new NetDeviceManager(10);
        ArrayMap edges = (ArrayMap) graph.outputStream;
        edges.put("A", new ArrayList<>(asList("B", "C")));
        edges.put("B", new ArrayList<>(asList("C")));
        edges.put("D", new ArrayList<>(asList("A", "C")));
        ArrayList result = new ArrayList();
        HashSet visiting = new HashSet();
        // Visiting A places C first, reached through B, then B, then A.
        graph.visit("A", result, visiting);
        // Visiting D adds only D, since A and C are already in the result.
        graph.visit("D", result, visiting);
        assertEquals(asList("C", "B", "A", "D"), result);
        // Visiting holds only the nodes on the path being walked, so it is empty once each visit
        // returns.
        assertTrue(visiting.isEmpty());

        edges.put("X", new ArrayList<>(asList("Y")));
        edges.put("Y", new ArrayList<>(asList("Z")));
        edges.put("Z", new ArrayList<>(asList("X")));
        // X, Y and Z depend on each other in a ring, so the walk comes back to a node still being
        // visited.
        RuntimeException cycle = assertThrows(RuntimeException.class,
                () -> graph.visit("X", new ArrayList(), new HashSet()));
        assertEquals("This graph contains cyclic dependencies", cycle.getMessage());
    }

    @Test
    public void objectPoolIsLifoBoundedAndRefusesADoubleRelease() {
        // Holds at most two instances.
        ObjectPool pool = new ObjectPool(2);
        pool.release("a");
        pool.release("b");
        pool.release("c"); // full: dropped
        // Acquire hands back the last released instance first.
        assertEquals("b", pool.acquire());
        assertEquals("a", pool.acquire());
        // An empty pool gives null.
        assertNull(pool.acquire());

        // The checked release returns true when the instance is stored.
        assertTrue(pool.releaseChecked("a"));
        IllegalStateException twice = assertThrows(IllegalStateException.class, () -> pool.releaseChecked("a"));
        assertEquals("Already in the pool!", twice.getMessage());
        assertTrue(pool.releaseChecked("b"));
        // With a and b pooled the pool is full, so c is refused with false.
        assertFalse(pool.releaseChecked("c"));

        // A pool sequence starts with the pooled instance and ends at the first null.
        pool.acquire();
        // Empties the pool before a single Integer is pooled.
        pool.acquire();
        pool.release(1);
        // The function adds one until 3 and then returns null, which ends the sequence.
        Iterator<Object> it = new PoolSequence(pool, n -> (Integer) n < 3 ? (Integer) n + 1 : null).iterator();
        List<Object> seen = new ArrayList<>();
        while (it.hasNext()) {
            seen.add(it.next());
        }
        assertEquals(asList(1, 2, 3), seen);
        // Once the sequence is finished, next() throws.
        assertThrows(NoSuchElementException.class, it::next);
    }

    @Test
    public void mapUtilsSizesForTheLoadFactorAndKeepsPairOrder() {
        // 2 maps to 3, and 12 maps to 17, that is 12 / 0.75 + 1.
        assertEquals(3, MapUtils.calculateCapacity(2));
        assertEquals(17, MapUtils.calculateCapacity(12));
        // A size of 2^30 or more is given the largest int.
        assertEquals(Integer.MAX_VALUE, MapUtils.calculateCapacity(1 << 30));

        // An empty list gives the shared empty map instance itself.
        assertSame(MapsKt.emptyMap(), MapUtils.toMap(new ArrayList()));
        Map one = MapUtils.toMap(new ArrayList<>(asList(new Pair<>("k", 1))));
        assertEquals(MapsKt.mapOf(new kotlin.Pair<>("k", 1)), one);
        // The one-pair map is read-only.
        assertThrows(UnsupportedOperationException.class, () -> one.put("x", 2));

        Map many = MapUtils.toMap(new ArrayList<>(asList(
                new Pair<>("b", 1), new Pair<>("a", 2), new Pair<>("b", 3))));
        // A repeated key keeps its first position but takes its last value: b stays first, with 3.
        assertEquals(asList("b", "a"), new ArrayList<>(many.keySet()));
        assertEquals(asList(3, 2), new ArrayList<>(many.values()));
    }

    @Test
    public void lazyRunsItsInitializerOnceAndRetriesAfterAFailure() {
        // Counts initializer runs; the first run throws.
        AtomicInteger calls = new AtomicInteger();
        Lazy<String> lazy = new Lazy<>(() -> {
            if (calls.incrementAndGet() == 1) {
                throw new IllegalStateException("not yet");
            }
            return "value";
        });
        // toString() reports the uninitialized state without running the initializer.
        assertEquals("Lazy value not initialized yet.", lazy.toString());
        assertEquals(0, calls.get());
        // A throwing initializer leaves the value unset, so the next call runs it again.
        assertThrows(IllegalStateException.class, lazy::getValue);
        assertEquals("value", lazy.getValue());
        // After one successful run the value is cached: two runs in all.
        assertEquals("value", lazy.getValue());
        assertEquals("value", lazy.toString());
        assertEquals(2, calls.get());
    }
}
