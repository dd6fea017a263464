/*
 * Looks up three hidden list-selection methods of AbsListView and AdapterView once, when the class
 * loads, makes them accessible and publishes them as static fields. reflectionReady is true only
 * when all three were found; callers must check it first, since a failed lookup leaves later
 * fields null.
 */
package ui.compat;

import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import java.lang.reflect.Method;

public abstract class ListViewReflector {
  public static final Method setSelectedPositionIntMethod;
  public static final Method setNextSelectedPositionIntMethod;
  public static final Method positionSelectorMethod;

  public static final boolean reflectionReady;

  static {
    boolean readyFlag = false;
    Method setSel = null;
    Method setNext = null;
    Method posSel = null;
    try {
      posSel = AbsListView.class.getDeclaredMethod("positionSelector", int.class, View.class, boolean.class, float.class, float.class);
      posSel.setAccessible(true);
      setSel = AdapterView.class.getDeclaredMethod("setSelectedPositionInt", int.class);
      setSel.setAccessible(true);
      setNext = AdapterView.class.getDeclaredMethod("setNextSelectedPositionInt", int.class);
      setNext.setAccessible(true);
      readyFlag = true;
    } catch (NoSuchMethodException nsme) {
      nsme.printStackTrace();
    }

    setSelectedPositionIntMethod = setSel;
    setNextSelectedPositionIntMethod = setNext;
    positionSelectorMethod = posSel;
    reflectionReady = readyFlag;
  }

}
