/*
 * Builds, once when the class is loaded, a fixed 13-entry array of integer attribute ids in a set
 * order and publishes it through the static field attrIds.
 */
package res.attrs;

public abstract class AttrIds {
    public static final int[] attrIds;

    static {
        int[] ids = new int[13];
        ids[0] = 16843071;
        ids[1] = 16843072;
        ids[2] = 2130968738;
        ids[3] = 2130968739;
        ids[4] = 2130968740;
        ids[5] = 2130968742;
        ids[6] = 2130968743;
        ids[7] = 2130968744;
        ids[8] = 2130968908;
        ids[9] = 2130968909;
        ids[10] = 2130968911;
        ids[11] = 2130968912;
        ids[12] = 2130968914;
        attrIds = ids;
    }
}
