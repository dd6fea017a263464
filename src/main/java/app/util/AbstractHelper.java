/*
 * Base class for helpers that deliver items to an RxJava Observer, plus static utilities for
 * toasts, logging, view lookup and the hex, IPv4, MAC and charset conversions used for protocol
 * data. Subclasses supply dispatch, and execute wraps it with error routing. Both buffer and start
 * go through execute, so every subscription takes that path. The static showToast shares one
 * lastToast across all callers. getCharsetName follows the process-wide default locale, which
 * LocaleHelper's setLanguage and wrapContext change.
 */
package app.util;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.internal.functions.Functions;
import io.reactivex.rxjava3.internal.observers.LambdaObserver;
import io.reactivex.rxjava3.internal.operators.observable.ObservableObserveOn;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;

public abstract class AbstractHelper {

    /**
     * Holds the most recent toast so the next showToast can cancel it; being static, it is shared
     * by every caller.
     */
    public static Toast lastToast;

	/**
	 * Cancels any toast still showing before making a new short one, so rapid calls replace each
	 * other rather than queue up.
	 */
	public static void showToast(Context context, String content) {
		if (lastToast != null) {
            lastToast.cancel();
        }
        lastToast = Toast.makeText(context, content, Toast.LENGTH_SHORT);
        lastToast.show();
	}

	/**
	 * Rethrows only virtual machine errors, thread death and linkage errors; any other throwable
	 * returns normally so the caller can go on to report it.
	 */
	public static void rethrowFatal(Throwable th) {
		if (th instanceof VirtualMachineError) throw (VirtualMachineError) th;
		if (th instanceof ThreadDeath) throw (ThreadDeath) th;
		if (th instanceof LinkageError) throw (LinkageError) th;
	}

	/**
	 * Runs dispatch with the observer. A NullPointerException passes through unchanged, while any
	 * other non-fatal throwable is first sent to RxJava's global error handler.
	 */
	public void execute(Observer s) {
		try {
			dispatch(s);
		} catch (NullPointerException e) {
			throw e;
		} catch (Throwable t) {
			// Fatal errors must escape here, before the reporting and wrapping below, or they
			// would end up hidden inside the NullPointerException.
			rethrowFatal(t);
			RxJavaPlugins.onError(t);
			// Any other failure is reported, then handed on wrapped in an NPE.
			NullPointerException wrapped =
					new NullPointerException("Actually not, but can't throw other exceptions due to RS");
			wrapped.initCause(t);
			throw wrapped;
		}
	}

	public abstract void dispatch(Observer s);

	/**
	 * Wraps this helper as an observable source through execute and moves delivery onto the given
	 * scheduler, with errors not delayed and a queue sized from Flowable.bufferSize(); the
	 * positive check guards that queue size.
	 */
	public ObservableObserveOn buffer(Scheduler s) {
		int bufferSize = Flowable.bufferSize();
		if (bufferSize <= 0) {
			throw new IllegalArgumentException("bufferSize > 0 required but it was " + bufferSize);
		}
		return new ObservableObserveOn(this::execute, s, false, bufferSize);
	}

	public abstract AbstractHelper attach(Object object);

	public abstract boolean canHandle(futures.PendingFuture eventType, futures.ListenerEntry nodeFilter);

	public abstract boolean handleEvent(futures.PendingFuture eventType, Object node, Object calleeId);

	public abstract boolean handleTransition(futures.PendingFuture node, futures.WaiterEntry from, futures.WaiterEntry to);

	public abstract void onSwap(futures.WaiterEntry from, futures.WaiterEntry to);

	public abstract void onThreadEvent(futures.WaiterEntry event, Thread thread);

	/**
	 * Subscribes an observer that discards items and completion; an error goes to RxJava's handler
	 * for a missing error callback.
	 */
	public void start() {
		execute(new LambdaObserver(Functions.emptyConsumer(), Functions.ON_ERROR_MISSING, Functions.EMPTY_ACTION, Functions.emptyConsumer()));
	}

	/**
	 * True for null, for empty, or for only whitespace as trim defines it, e.g. " \t" gives true.
	 */
	public static boolean isBlank(String str) {
        return str == null || str.trim().isEmpty();
    }
	// --- 协议解析核心功能 ---

	public static String stringToHex(String input,String code) {
		// Null is treated as empty and gives "".
		if (input == null) input = "";
		byte[] bytes;
		// If the named charset is unsupported, the platform default encoding is used instead; "A"
		// with "utf-8" gives "41".
		try {
			bytes = input.getBytes(code);
		} catch (UnsupportedEncodingException e) {
			bytes = input.getBytes();
		}
		return toHexString(bytes);
	}
	/**
	 * Picks a charset from the default locale: zh-CN gives gbk, zh-TW big5 and zh-HK big5-hkscs.
	 * Chinese with any other country, and every unlisted language, falls through to utf-8.
	 */
	public static String getCharsetName(){
		String language = Locale.getDefault().getLanguage();
		String country = Locale.getDefault().getCountry();
		if ("zh".equalsIgnoreCase(language) && "CN".equalsIgnoreCase(country))
		return "gbk";
		if("zh".equalsIgnoreCase(language) && "TW".equalsIgnoreCase(country))
		return "big5";
		if("zh".equalsIgnoreCase(language) && "HK".equalsIgnoreCase(country))
		return "big5-hkscs";
		if("ja".equalsIgnoreCase(language))
		return "shift-jis";
		if("ko".equalsIgnoreCase(language))
		return "euc-kr";
		if("th".equalsIgnoreCase(language))
		return "tis-620";
		if("ar".equalsIgnoreCase(language))
		return "iso-8859-6";
		if("ru".equalsIgnoreCase(language))
		return "windows-1251";
		return "utf-8";
	}
	/**
	 * Writes each byte's unsigned value as two uppercase hex digits plus a space, then trims the
	 * trailing space: {0x0A, (byte)0xFF} gives "0A FF", and null or empty gives "".
	 */
	public static  String toHexString(byte[] bytes) {
		if (bytes==null) bytes=new byte[0];
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02X ", b));
		}
		return sb.toString().trim();
	}

	// 支持 "192.168.1.1" -> "C0 A8 01 01"
	public static String formatIpv4String(String ipInput) {
		// Null, a count of parts other than four, or a part that is not a number from 0 to 255 all
		// give "".
		if (ipInput == null) return "";
		// 按点号拆分
		String[] parts = ipInput.split("\\.");
		// split drops trailing empty strings, so "1.2.3.4." still yields four parts and passes
		// this check.
		if (parts.length != 4) return ""; // IP必须是4段

		try {
			int b1 = Integer.parseInt(parts[0]);
			int b2 = Integer.parseInt(parts[1]);
			int b3 = Integer.parseInt(parts[2]);
			int b4 = Integer.parseInt(parts[3]);
			// The OR of the four values is negative if any value is negative, and above 255 if any
			// exceeds 255, so one test covers all four ranges.
			if ((b1 | b2 | b3 | b4) < 0 || (b1 | b2 | b3 | b4) > 255) return "";
			return String.format("%02X %02X %02X %02X", b1, b2, b3, b4);
		} catch (Exception e) {
			// Parts that are not numbers throw NumberFormatException here and end as "".
			e.printStackTrace();
			return "";
		}
	}

	// 支持 "AA:BB:CC:DD:EE:FF" -> "AA BB CC DD EE FF"
	public static String formatMacString(String macInput) {
		if (macInput == null) return "";

		String macAddress = macInput.trim();
		// 清洗：把可能存在的全角冒号、点等替换为半角冒号，方便后续解析
		macAddress = macAddress.replace("：", ":").replace(".", ":").replace(",", ":");

		// 1. 尝试按冒号切割后处理
		String[] macBytes = macAddress.split(":");

		// Separators that are not mapped to colons, such as hyphens, leave a single part, so
		// "AA-BB-CC-DD-EE-FF" returns "".
		if (macBytes.length != 6) return ""; // MAC必须是6段

		try {
			// Parts are read as base 16, so "a:b:c:d:e:f" gives "0A 0B 0C 0D 0E 0F".
			int b1 = Integer.parseInt(macBytes[0], 16);
			int b2 = Integer.parseInt(macBytes[1], 16);
			int b3 = Integer.parseInt(macBytes[2], 16);
			int b4 = Integer.parseInt(macBytes[3], 16);
			int b5 = Integer.parseInt(macBytes[4], 16);
			int b6 = Integer.parseInt(macBytes[5], 16);

			// 强制返回标准字节数组格式的Hex: "AA BB CC DD EE FF"
			return String.format("%02X %02X %02X %02X %02X %02X", b1, b2, b3, b4, b5, b6);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}

	}

	/**
	 * 从数据包中提取 IPv4 地址，若数据不足则返回空字符串
	 */

	static public String formatIpv4At(byte[] data, int index) {
		if (data.length < index + 4) {
			return "";
		}
		return (data[index] & 0xFF) +
				"." +
				(data[index + 1] & 0xFF)+
						"." +
				(data[index + 2] & 0xFF)+
						"." +
				(data[index + 3] & 0xFF)

			;
	}


	public static String formatMacAt(byte[] data, int index) {

				// Needs six bytes from index. %02x prints a negative byte as its unsigned value,
				// so (byte)0xAB appears as "ab" in the lowercase, colon-separated result.
				if (data.length < index+6)return "";
				return String.format("%02x:%02x:%02x:%02x:%02x:%02x",
						data[index], data[index+1], data[index+2], data[index+3], data[index+4], data[index+5]);
	}

	/**
	 * Stripping those prefixes and separators turns "0xAA, 0xBB" into "AABB", which gives {0xAA,
	 * 0xBB}; null gives a zero-length array.
	 */
	public static byte[] hexStringToBytes(String hexString) {
		if (hexString == null) {
			hexString = "";
		}

		// 1. 移除常见的 Hex 前缀 (0x) 和分隔符，允许用户输入 "AA, BB, CC"
		hexString = hexString.replace("0x", "")
				.replace("0X", "")
				.replace(",", "")
				.replace("，", "")
				.replace(";", "")
				.replace("；", "")
				.replace(".", "")
				.replaceAll("\\s", "");

		int len = hexString.length();
		byte[] bytes = new byte[len / 2];
		// The array is sized before trimming, and an odd count drops the first digit: "ABC" gives
		// a one-byte array holding 0xBC.
		if (len % 2 != 0) {
			hexString = hexString.substring(1);
			len = hexString.length();
		}

		// 3. 逐对解析
		for (int i = 0; i < len; i += 2) {
			// 每两个字符合并成一个字节
			int high = Character.digit(hexString.charAt(i), 16);
			int low = Character.digit(hexString.charAt(i + 1), 16);
			// The high digit is shifted four bits and the low one added: 'B' and 'C' give 11*16+12
			// = 188, stored as (byte)0xBC.
			bytes[i / 2] = (byte) ((high << 4) + low);
		}

		return bytes;
	}
	/**
	 * 检测并查找指定父View下的子View中的视图
	 * @param parentView 父view
	 * @param viewId 指定id
	 * @return 如果没找到，返回null
	 */
	public static View findViewInChildren(View parentView, int viewId) {
		// 检查父view是否是ViewGroup类型，如果不是则返回null
		if (!(parentView instanceof ViewGroup)) {
			return null;
		}

		// 将父view转换为ViewGroup，以便访问其子view
		ViewGroup parentGroup = (ViewGroup) parentView;
		// 获取子view的数量
		final int childCount = parentGroup.getChildCount();

		// 遍历所有子view，查找指定id的view
		for (int i = 0; i < childCount; i++) {
			// findViewById on each child searches that child and its descendants but never the
			// parent itself; the first child in index order that holds the id wins.
			View foundView = parentGroup.getChildAt(i).findViewById(viewId);
			if (foundView != null) {
				return foundView;
			}
		}

		// 如果遍历完所有子view仍未找到指定id的view，则返回null
		return null;
	}
	/**
	 * Logs at error level under the tag "glgl" with a "gl: " prefix.
	 */
	public static void logError(String s) {
		Log.e("glgl", "gl: "+s);
	}
	/**
	 * Reports bytes written to the printer to the command log as hex, e.g. "Write -> 0A FF".
	 */
	public static void logBytes(byte[] bytes) {
		// The callback is read once into a local so the null check and the call use the same
		// reference; when none is set, nothing is formatted or logged.
		TabSelectedListener listener = com.pelterio.tool.printer.log.CommandLogger.INSTANCE.tipsCallback;
		if (listener != null) {
			listener.onCommand("Write", toHexString(bytes));
		}
	}
}
