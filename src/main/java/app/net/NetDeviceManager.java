/*
 * One class whose four Object fields mean different things depending on the constructor used:
 * collections picked by an int mode, a fragment list and dependency map, an action-mode callback
 * with its context and wrapper caches, a socket and stream to close, a view animation to cancel, a
 * ViewPager2 with paging commands, an emoji codepoint table, or an AES/CFB cipher pair. Each
 * method casts the fields to the types it needs, so it only works on an instance built for it.
 * getInstance returns a shared instance from the no-arg constructor; StatusEvent reads its socket
 * field and calls close.
 */
package app.net;

import app.core.MetadataTable;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.util.SparseArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.view.SupportActionModeWrapper;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuItemWrapperICS;
import androidx.appcompat.view.menu.MenuWrapperICS;
import androidx.collection.ArrayMap;
import androidx.collection.LongSparseArray;
import androidx.core.internal.view.SupportMenuItem;
import androidx.core.os.CancellationSignal;
import androidx.core.util.Preconditions;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat.AccessibilityActionCompat;
import androidx.core.view.accessibility.AccessibilityViewCommand;
import androidx.emoji2.text.EmojiMetadata;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.AnimationInfo;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.font.MetadataList;
import app.pager.PagerDataObserver;
import pool.ObjectPool;

import ui.compat.BluetoothDeviceHolder;

public final class NetDeviceManager implements CancellationSignal.OnCancelListener, androidx.appcompat.view.ActionMode.Callback {
    // 单例模式的核心属性
    public static NetDeviceManager instance;
    
    // 以下字段依所用构造方法存放不同类型的对象
    public Object socket;
    public Object outputStream;
    public Object cipher;
    public Object callbackTarget;

    /**
     * Mode 7 fills all four fields with keyed or sparse containers, mode 10 uses an ObjectPool of
     * 10, an ArrayMap, a list and a set, and any other value leaves cipher null.
     */
    public NetDeviceManager(int mode) {
        switch (mode) {
            case 7:
                socket = new ArrayMap();
                outputStream = new SparseArray<>();
                callbackTarget = new LongSparseArray();
                cipher = new ArrayMap();
                return;
            case 10:
                socket = new ObjectPool(10);
                outputStream = new ArrayMap();
                callbackTarget = new ArrayList<>();
                cipher = new HashSet<>();
                return;
            default:
                socket = new ArrayList<>();
                outputStream = new HashMap<>();
                callbackTarget = new HashMap<>();
                return;
        }
    }
    
    /**
     * Synchronized so that threads racing on the first call share one instance; its fields start
     * null until assigned elsewhere.
     */
    public static synchronized NetDeviceManager getInstance() {
        if (instance == null) {
            instance = new NetDeviceManager();
        }
        return instance;
    }

    public void addFragment(Fragment fragment) {
        // The duplicate check runs outside the lock and only the add is synchronized; adding the
        // same fragment twice throws IllegalStateException.
        if (((ArrayList) this.socket).contains(fragment)) {
            throw new IllegalStateException("Fragment already added: " + fragment);
        } else {
            ArrayList added = (ArrayList) this.socket;
            synchronized(added) {
                added.add(fragment);
            }
        }
    }

    // 深度优先遍历依赖图，按拓扑顺序写入 result
    public void visit(Object node, ArrayList result, HashSet visiting) {
        // Depth-first: a node already in result is skipped, so shared dependencies are emitted
        // once, while visiting holds the nodes on the current path. Edges come from the
        // outputStream map, and a node without an entry is a leaf. With A→B, B→C and A→C, visiting
        // A yields [C, B, A], dependencies before dependents; with A→B and B→A, B's edge finds A
        // still in visiting and throws.
        if (result.contains(node)) {
            // 已在结果中：直接返回
        } else if (visiting.contains(node)) {
            throw new RuntimeException("This graph contains cyclic dependencies");
        } else {
            visiting.add(node);
            ArrayList edges = (ArrayList) ((ArrayMap) this.outputStream).getOrDefault(node, null);
            if (edges != null) {
                int size = edges.size();
                for (int i = 0; i < size; i++) {
                    this.visit(edges.get(i), result, visiting);
                }
            }

            // A node leaves visiting before it enters result, so later paths that reach it take
            // the first branch instead of reporting a cycle.
            visiting.remove(node);
            result.add(node);
        }

    }

    @Override
    public boolean onActionItemClicked(androidx.appcompat.view.ActionMode mode, MenuItem item) {
        // Each callback converts appcompat types to framework types, with outputStream as the
        // Context, and forwards to the framework callback held in socket.
        SupportActionModeWrapper wrapper = getActionModeWrapper(mode);
        MenuItemWrapperICS itemWrapper = new MenuItemWrapperICS((Context) this.outputStream, (SupportMenuItem) item);
        return ((ActionMode.Callback) this.socket).onActionItemClicked(wrapper, itemWrapper);
    }

    @Override
    public boolean onCreateActionMode(androidx.appcompat.view.ActionMode mode, Menu menuBuilder) {
        SupportActionModeWrapper wrapper = getActionModeWrapper(mode);
        // Menu wrappers are cached in the cipher map keyed by the original menu, so create and
        // prepare for the same menu hand the callback the same wrapper.
        ArrayMap menus = (ArrayMap) this.cipher;
        Menu menu = (Menu) menus.getOrDefault(menuBuilder, null);
        if (menu == null) {
            menu = new MenuWrapperICS((Context) this.outputStream, (MenuBuilder) menuBuilder);
            menus.put(menuBuilder, menu);
        }
        return ((ActionMode.Callback) this.socket).onCreateActionMode(wrapper, menu);
    }

    @Override
    public void onDestroyActionMode(androidx.appcompat.view.ActionMode mode) {
        SupportActionModeWrapper wrapper = getActionModeWrapper(mode);
        ((ActionMode.Callback) this.socket).onDestroyActionMode(wrapper);
    }

    @Override
    public boolean onPrepareActionMode(androidx.appcompat.view.ActionMode mode, Menu menu) {
        SupportActionModeWrapper wrapper = getActionModeWrapper(mode);
        ArrayMap menus = (ArrayMap) this.cipher;
        Menu wrappedMenu = (Menu) menus.getOrDefault(menu, null);
        if (wrappedMenu == null) {
            wrappedMenu = new MenuWrapperICS((Context) this.outputStream, (MenuBuilder) menu);
            menus.put(menu, wrappedMenu);
        }
        return ((ActionMode.Callback) this.socket).onPrepareActionMode(wrapper, wrappedMenu);
    }

    // 关闭输出流和 Socket 并清空连接字段
    public void close(boolean isForce) {
        // The connected host, read before the fields are cleared below.
        Object host = this.cipher;
        // Exceptions from either close are swallowed; the finally block clears socket, stream and
        // host in every case.
        try {
            OutputStream out = (OutputStream) this.outputStream;
            if (out != null) {
                out.close();
            }
            Socket connection = (Socket) this.socket;
            if (connection != null) {
                connection.close();
            }
        } catch (Exception ignored) {
        } finally {
            // 资源置空
            this.socket = null;
            this.outputStream = null;
            this.cipher = null;
        }
        // With isForce, the callback target, which close leaves set, gets scheduleUpdate with code
        // 3 and the host that was connected.
        if (isForce) {
            // The host is cast to String, so cipher must hold the host string whenever isForce is
            // used.
            BluetoothDeviceHolder callback = (BluetoothDeviceHolder) this.callbackTarget;
            if (callback != null) {
                callback.scheduleUpdate((String) host, 3);
            }
        }
    }

    // 查找已有的包装对象，没有则新建
    public SupportActionModeWrapper getActionModeWrapper(androidx.appcompat.view.ActionMode mode) {
        // Each call wraps the mode anew and adds the wrapper to the list.
        ArrayList wrappers = (ArrayList) this.callbackTarget;
        SupportActionModeWrapper wrapper = new SupportActionModeWrapper((Context) this.outputStream, mode);
        wrappers.add(wrapper);
        return wrapper;
    }

    // 返回已添加 Fragment 列表的副本
    public List getAddedFragments() {
        // An empty list returns the shared immutable empty list; otherwise the copy is taken under
        // the lock, so later addFragment calls don't change what the caller holds.
        if (((ArrayList) this.socket).isEmpty()) {
            return Collections.emptyList();
        } else {
            ArrayList added = (ArrayList) this.socket;
            synchronized(added) {
                return new ArrayList<>(added);
            }
        }
    }

    @Override
    public void onCancel() {
        // Uses the four-argument constructor's fields: socket is the animated view, outputStream
        // its parent, callbackTarget the animation info and cipher the operation. The animation is
        // cleared before the parent ends the transition, and the effect is marked complete last.
        View requireView = (View) this.socket;
        requireView.clearAnimation();
        ((ViewGroup)this.outputStream).endViewTransition(requireView);
        ((AnimationInfo) this.callbackTarget).completeSpecialEffect();

        // Level 2 is Log.VERBOSE.
        if (Log.isLoggable("FragmentManager", 2)) {
            Log.v("FragmentManager", "Animation from operation " + this.cipher + " has been cancelled.");
        }

    }

    public void setupAccessibility(RecyclerView recyclerView) {
        // Value 2 marks the RecyclerView as not important for accessibility, so the pager held in
        // cipher speaks for the pages; a pager left at auto (0) is raised to important (1). A
        // PagerDataObserver bound to this manager is stored in callbackTarget.
        recyclerView.setImportantForAccessibility(2);
        this.callbackTarget = new PagerDataObserver(1, this);
        View pager = (ViewPager2) this.cipher;
        if (pager.getImportantForAccessibility() == 0) {
            pager.setImportantForAccessibility(1);
        }
    }

    // 按当前页位置和方向重建翻页无障碍操作
    public void updateAccessibilityActions() {
        // Previous defaults to page-left; in a right-to-left layout, left and right swap.
        int previousAction = android.R.id.accessibilityActionPageLeft;
        ViewPager2 pager = (ViewPager2) this.cipher;
        // 移除旧的翻页操作
        // Each removal is followed by a change notice, so services drop the stale action.
        ViewCompat.removeAccessibilityAction(pager, android.R.id.accessibilityActionPageLeft);
        ViewCompat.removeAccessibilityAction(pager, android.R.id.accessibilityActionPageRight);
        ViewCompat.removeAccessibilityAction(pager, android.R.id.accessibilityActionPageUp);
        ViewCompat.removeAccessibilityAction(pager, android.R.id.accessibilityActionPageDown);

        // 检查适配器和条目是否可用
        if (pager.getAdapter() == null) {
            // Returning after the removals leaves no paging actions when there is no adapter, no
            // items or user input is off.
            return;
        }
        int itemCount = pager.getAdapter().getItemCount();
        // 如果适配器中没有条目则直接返回
        if (itemCount == 0) {
            return;
        }
        // 如果用户输入不可用则返回
        if (!pager.isUserInputEnabled()) {
            return;
        }

        // Orientation 0 is horizontal and layout direction 1 is right-to-left; any other
        // orientation gets page down and page up.
        int orientation = pager.getOrientation();
        // outputStream and socket must already hold the previous and next commands; each action is
        // registered with a null label.
        AccessibilityViewCommand previousCommand = (AccessibilityViewCommand) this.outputStream;
        AccessibilityViewCommand nextCommand = (AccessibilityViewCommand) this.socket;
        // 添加翻页操作
        if (orientation == 0) {
            boolean isRtl = pager.getLayoutDirection() == 1;
            int nextAction = isRtl ? android.R.id.accessibilityActionPageLeft : android.R.id.accessibilityActionPageRight;
            if (isRtl) {
                previousAction = android.R.id.accessibilityActionPageRight;
            }

            // Next is added only while the current item is below itemCount - 1, and previous only
            // while it is above 0. For example, with 3 items and item 2 current, only previous is
            // added.
            if (pager.getCurrentItem() < itemCount - 1) {
                ViewCompat.replaceAccessibilityAction(pager, new AccessibilityActionCompat(nextAction, null), null, nextCommand);
            }
            if (pager.getCurrentItem() > 0) {
                ViewCompat.replaceAccessibilityAction(pager, new AccessibilityActionCompat(previousAction, null), null, previousCommand);
            }
        } else {
            // Vertical paging uses the same bounds as horizontal.
            if (pager.getCurrentItem() < itemCount - 1) {
                ViewCompat.replaceAccessibilityAction(pager, new AccessibilityActionCompat(android.R.id.accessibilityActionPageDown, null), null, nextCommand);
            }
            if (pager.getCurrentItem() > 0) {
                ViewCompat.replaceAccessibilityAction(pager, new AccessibilityActionCompat(android.R.id.accessibilityActionPageUp, null), null, previousCommand);
            }
        }

    }

    // 根据字体元数据建立 emoji 码点表
    public NetDeviceManager(Typeface typeface, MetadataList metadataList) {
        // The typeface goes in cipher, the metadata list in socket, the codepoint lookup tree in
        // callbackTarget and the codepoint chars in outputStream.
        this.cipher = typeface;
        this.socket = metadataList;
        this.callbackTarget = new androidx.emoji2.text.MetadataNode(1024);

        // Field 6 is a vector: the int at its position is a relative offset to the vector start,
        // whose first int is the length; an absent field counts as 0.
        int glyphOffset = metadataList.offset(6);
        int glyphCount;
        if (glyphOffset != 0) {
            int vectorPosition = glyphOffset + metadataList.position;
            int vectorStart = ((ByteBuffer) metadataList.buffer).getInt(vectorPosition) + vectorPosition;
            glyphCount = ((ByteBuffer) metadataList.buffer).getInt(vectorStart);
        } else {
            glyphCount = 0;
        }
        this.outputStream = new char[glyphCount * 2];

        // The same field 6 is read again, so the loop covers exactly the entries the array was
        // sized for.
        int metaOffset = metadataList.offset(6);
        int metaCount;
        if (metaOffset != 0) {
            int vectorPosition = metaOffset + metadataList.position;
            int vectorStart = ((ByteBuffer) metadataList.buffer).getInt(vectorPosition) + vectorPosition;
            metaCount = ((ByteBuffer) metadataList.buffer).getInt(vectorStart);
        } else {
            metaCount = 0;
        }
        for (int i = 0; i < metaCount; ++i) {
            // Each entry is viewed through this manager by its index.
            EmojiMetadata metadataItem = new EmojiMetadata(this, i);
            MetadataTable table = metadataItem.getMetadataItem();

            int offset = table.offset(4);
            // Field 4 holds the entry's codepoint; when it is absent, codepoint 0 is stored.
            int codepoint = offset != 0 ? ((ByteBuffer) table.buffer).getInt(offset + table.position) : 0;
            Character.toChars(codepoint, (char[]) this.outputStream, i * 2);
            // getCodepointsLength() must be positive, because the range 0 to
            // getCodepointsLength()-1 is passed on next.
            Preconditions.checkArgument(metadataItem.getCodepointsLength() > 0, "invalid metadata codepoint length");
            ((androidx.emoji2.text.MetadataNode) this.callbackTarget).put(metadataItem, 0, metadataItem.getCodepointsLength() - 1);
        }
    }

    /**
     * Used for cancelling animations: onCancel reads the view, container, info and operation from
     * these fields.
     */
    public NetDeviceManager(View view, View container, Object info,
                            Object operation) {
        this.socket = view;
        this.outputStream = container;
        this.callbackTarget = info;
        this.cipher = operation;
    }

    // AES/CFB 加解密器：callbackTarget 存加密 Cipher，cipher 存解密 Cipher
    public NetDeviceManager(byte[] key, byte[] iv) {
        // Key and IV are kept in socket and outputStream; the encrypt cipher goes to
        // callbackTarget and the decrypt cipher to cipher, each left null if its setup throws one
        // of the listed exceptions. CFB without padding keeps the output length equal to the input
        // length.
        this.socket = key;
        this.outputStream = iv;
        Cipher encryptCipher;
        try {
            encryptCipher = Cipher.getInstance("AES/CFB/NoPadding");
            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            encryptCipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException |
                 InvalidAlgorithmParameterException e) {
            e.printStackTrace();
            encryptCipher = null;
        }
        this.callbackTarget = encryptCipher;
        Cipher decryptCipher = null;
        try {
            Cipher instance = Cipher.getInstance("AES/CFB/NoPadding");
            SecretKeySpec keySpec = new SecretKeySpec((byte[]) this.socket, "AES");
            // Only the decrypt setup handles a null IV, which it does by initialising without
            // parameters.
            if (null == iv) {
                instance.init(Cipher.DECRYPT_MODE, keySpec);
            } else {
                IvParameterSpec ivSpec = new IvParameterSpec(iv);
                instance.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
            }
            decryptCipher = instance;
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException |
                 InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }
        this.cipher = decryptCipher;
    }

    /**
     * Leaves every field null; getInstance uses it.
     */
    public NetDeviceManager() {
    }
}
