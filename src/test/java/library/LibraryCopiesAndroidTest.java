/*
 * Robolectric tests that drive five library routines through the app's own classes: delayed scene
 * transitions, a worker pool with disk threads and main-thread posting, a framed Parcel field
 * reader, commit of IME content to a view, and the loading of an emoji metadata list into id
 * characters and a code-point trie. The tests share nothing except static transition bookkeeping
 * and the WorkerPool singleton, which reset() clears after each test.
 */
package library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipDescription;
import android.net.Uri;
import android.os.Parcel;
import android.view.ContentInfo;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.view.inputmethod.InputContentInfoCompat;
import androidx.emoji2.text.MetadataNode;
import androidx.transition.Fade;
import androidx.transition.Scene;

import com.pelterio.tool.printer.R;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import app.font.MetadataList;
import app.net.NetDeviceManager;
import app.printer.parcel.ParcelVersionedStream;
import app.transition.TransitionManager;
import app.worker.WorkerPool;
import telvovel.scan.CallbackDispatcher;

/** Library copies whose public entries do their job on Android (Robolectric). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LibraryCopiesAndroidTest {

    @After
    public void reset() {
        // The pending and running transition collections are static, so a root left there by one
        // test would change what the next test sees.
        TransitionManager.pendingTransitions.clear();
        TransitionManager.getRunningTransitions().clear();
        // Clearing the singleton makes the next getInstance() build a fresh pool.
        WorkerPool.instance = null;
    }

    @Test
    public void delayedTransitionWaitsForTheNextPreDrawOnALaidOutRoot() {
        // setup() takes the activity through create, start and resume, so the root set on it gets
        // a window.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        // Runs the queued main-looper work so that the root is laid out before any transition is
        // begun.
        ShadowLooper.idleMainLooper();
        // A one-element array lets the exit lambda record the call from inside a lambda.
        boolean[] exited = {false};
        Scene scene = new Scene(root);
        scene.setExitAction(() -> exited[0] = true);
        // Tagging the root with a scene makes it the current scene, which beginDelayedTransition
        // must exit.
        root.setTag(R.id.transition_current_scene, scene);

        Fade fade = new Fade();
        TransitionManager.beginDelayedTransition(root, fade);
        // A second call on a root that is already pending adds no second entry, as the size check
        // below shows.
        TransitionManager.beginDelayedTransition(root, new Fade());
        // The first call ran the current scene's exit action and removed the scene tag from the
        // root.
        assertTrue(exited[0]);
        assertNull(root.getTag(R.id.transition_current_scene));
        assertEquals(1, TransitionManager.pendingTransitions.size());

        // The pending transition starts on the next pre-draw: the root leaves the pending
        // collection and gets a list of running transitions.
        root.getViewTreeObserver().dispatchOnPreDraw();
        assertFalse(TransitionManager.pendingTransitions.contains(root));
        // The transition runs as a clone, so the caller's Fade stays untouched.
        ArrayList running = (ArrayList) TransitionManager.getRunningTransitions().get(root);
        assertEquals(1, running.size());
        assertNotSame(fade, running.get(0));

        // A null transition on a new, unattached root queues nothing.
        TransitionManager.beginDelayedTransition(new FrameLayout(activity), null);
        assertTrue(TransitionManager.pendingTransitions.isEmpty());
    }

    @Test
    public void workerPoolRunsDiskWorkOnItsOwnThreadsAndPostsToTheMainThread() throws Exception {
        // Builds a new singleton, because reset() nulled the previous one.
        WorkerPool pool = WorkerPool.getInstance();
        AtomicReference<String> thread = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        // Records the worker's thread name, with " main" appended only if the pool counts it as
        // the main thread, so the exact name below also proves it is not.
        pool.executeOnDiskIO(() -> {
            thread.set(Thread.currentThread().getName() + (pool.isMainThread() ? " main" : ""));
            done.countDown();
        });
        // The timeout turns a stalled pool into a failure instead of a hung test.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals("arch_disk_io_0", thread.get());

        boolean[] onMain = {false};
        // Posting only queues the task: the paused main looper runs it on the next idle, on the
        // main thread.
        pool.postToMainThread(() -> onMain[0] = pool.isMainThread());
        assertFalse(onMain[0]);
        ShadowLooper.idleMainLooper();
        assertTrue(onMain[0]);
        ((WorkerPool) pool.lock).diskIO.shutdown();
    }

    @Test
    public void parcelStreamFindsFramedFieldsForwardOnly() {
        Parcel parcel = Parcel.obtain();
        // The writer puts each field's frame in front of the value the test writes straight into
        // the parcel.
        ParcelVersionedStream out = new ParcelVersionedStream(parcel);
        // Each field: size placeholder, id, then its value; the last field's size is never patched.
        for (int id : new int[]{1, 2, 5}) {
            out.writeField(id);
            parcel.writeInt(id * 11);
        }
        // Rewinds so a new stream reads the frames from the start.
        parcel.setDataPosition(0);
        ParcelVersionedStream in = new ParcelVersionedStream(parcel);
        // Seeking field 2 skips field 1 by its size and stops just before field 2's value, 2 * 11
        // = 22.
        assertTrue(in.seekField(2));
        assertEquals(22, parcel.readInt());
        // The stream only moves forward, so field 1, already passed, is not found.
        assertFalse(in.seekField(1));
        assertTrue(in.seekField(5));
        assertEquals(55, parcel.readInt());

        parcel.setDataPosition(0);
        // From the start, an id that was never written gives false.
        assertFalse(new ParcelVersionedStream(parcel).seekField(3));
        // Returns the parcel to the system pool once the test is done with it.
        parcel.recycle();
    }

    @Test
    public void imeContentGoesToTheViewsReceiverOrIsRefused() {
        View view = new View(RuntimeEnvironment.getApplication());
        Uri image = Uri.parse("content://printer/label.png");
        InputContentInfoCompat content = new InputContentInfoCompat(image,
                new ClipDescription("label", new String[]{"image/png"}), Uri.parse("https://example.com/l"));
        // With no receive-content listener on the view, the commit is refused.
        assertFalse(new CallbackDispatcher(0, view).onCommitContent(content, 0, null));

        AtomicReference<ContentInfo> received = new AtomicReference<>();
        view.setOnReceiveContentListener(new String[]{"image/*"}, (v, payload) -> {
            received.set(payload);
            return null;
        });
        // With a listener in place the commit succeeds and the payload carries the content URI as
        // its first clip item, tagged as coming from the input method.
        assertTrue(new CallbackDispatcher(0, view).onCommitContent(content, 0, null));
        assertEquals(image, received.get().getClip().getItemAt(0).getUri());
        assertEquals(ContentInfo.SOURCE_INPUT_METHOD, received.get().getSource());
    }

    /** A FlatBuffers emoji metadata list of emojis {id, code points...}. */
    private static MetadataList metadata(int[]... emojis) {
        // FlatBuffers data is little-endian; 512 bytes fits the small lists built here.
        ByteBuffer b = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN);
        // Emoji vtable at 4 (id at +4, code points at +8), root vtable at 24 (list at +4).
        short[] vtables = {18, 12, 4, 0, 0, 0, 0, 0, 8, 0, 8, 8, 0, 4};
        // Writes the vtable shorts two bytes apart, starting at offset 4.
        for (int i = 0; i < vtables.length; i++) {
            b.putShort(4 + 2 * i, vtables[i]);
        }
        // The root offset at 0 leads to the table at 32, whose offset 8 leads back to the vtable
        // at 24; at 36 an offset of 4 leads to the vector at 40, which holds the emoji count.
        b.putInt(0, 32).putInt(32, 8).putInt(36, 4).putInt(40, emojis.length);
        // Emoji tables follow the vector's offset slots; with 3 emojis the first starts at 44 + 12
        // = 56.
        int at = 44 + 4 * emojis.length;
        for (int e = 0; e < emojis.length; e++) {
            // Each vector slot holds an offset counted from the slot itself to its emoji table.
            b.putInt(44 + 4 * e, at - (44 + 4 * e));
            int[] emoji = emojis[e];
            // Each table points back 4 bytes to the emoji vtable at 4, holds the id, then an
            // offset of 4 to its code-point vector, whose length is the emoji's entries minus the
            // id.
            b.putInt(at, at - 4).putInt(at + 4, emoji[0]).putInt(at + 8, 4).putInt(at + 12, emoji.length - 1);
            for (int i = 1; i < emoji.length; i++) {
                b.putInt(at + 12 + 4 * i, emoji[i]);
            }
            // Moves past the table's 12 bytes and the vector's length word and code points: for
            // {0xE001, 0x1F468, 0x200D, 0x1F469} that is 12 + 16 = 28 bytes.
            at += 12 + 4 * emoji.length;
        }
        return new MetadataList(b);
    }

    @Test
    public void emojiMetadataFillsTheIdCharsAndTheCodePointTrie() {
        // The first emoji ends after one code point, the second is a joined sequence of three, and
        // the third's single code point starts the second.
        NetDeviceManager repo = new NetDeviceManager(null, metadata(
                new int[]{0xF0000, 0x1F600}, new int[]{0xE001, 0x1F468, 0x200D, 0x1F469}, new int[]{0xE002, 0x1F468}));
        // Each emoji gets two chars for its id: 0xF0000 needs a surrogate pair, while 0xE001 and
        // 0xE002 each take one char and a zero.
        assertEquals(new String(Character.toChars(0xF0000)) + "\uE001\0\uE002\0", new String((char[]) repo.outputStream));
        // The trie's root node, keyed by code point.
        MetadataNode root = (MetadataNode) repo.callbackTarget;
        assertEquals(0, root.children.get(0x1F600).data.index);
        MetadataNode man = root.children.get(0x1F468);
        // 0x1F468 alone ends emoji 2, yet its node also carries children that lead through the
        // joiner and 0x1F469 to emoji 1.
        assertEquals(2, man.data.index);
        assertEquals(1, man.children.get(0x200D).children.get(0x1F469).data.index);

        // An emoji whose entry holds only an id and no code points is rejected.
        IllegalArgumentException empty = assertThrows(IllegalArgumentException.class,
                () -> new NetDeviceManager(null, metadata(new int[]{0xE003})));
        assertEquals("invalid metadata codepoint length", empty.getMessage());
    }
}
