package app.device;

import android.graphics.Bitmap;

import app.util.AbstractHelper;

/**
 * A printer connection: Bluetooth (BLE or classic), network, USB printer or USB serial. The one in
 * use is held by {@link events.ActivityTracker}, and every send goes through it.
 */
public abstract class ActiveComponent {

    /**
     * The id is the merged base's class id (21 for the connections); it selects nothing.
     */
    public ActiveComponent(int classId) {
    }

    public abstract boolean isConnected();

    public abstract void disconnect();

    /**
     * Writes the first length bytes of data; returns the count written, or -1 on failure.
     */
    public abstract int write(byte[] data, int length);

    /**
     * A black-and-white bitmap as the printer's raster command, ESC/POS GS v 0: 1D 76 30 00, the
     * bytes per row and the rows (each low byte first), then one bit per dot, high bit first, 1 =
     * black. Returned as hex the way CommandLogger sends it ("1D 76 30 00 ...").
     */
    public static String encodeBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Rows are padded to whole bytes. For example, width 10 gives 2 bytes per row with the
        // last 6 bits blank.
        int rowBytes = (width + 7) / 8;
        // New arrays are all zero, so only the black dots need setting after the 8 header bytes.
        byte[] data = new byte[8 + rowBytes * height];
        data[0] = 0x1D;
        data[1] = 0x76;
        data[2] = 0x30;
        data[3] = 0x00;
        // Row bytes and height are each sent as 16 bits, so values above 65535 do not fit.
        data[4] = (byte) rowBytes;
        data[5] = (byte) (rowBytes >> 8);
        data[6] = (byte) height;
        data[7] = (byte) (height >> 8);
        int[] row = new int[width];
        for (int y = 0; y < height; y++) {
            bitmap.getPixels(row, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                int pixel = row[x];
                // Weights of 299, 587 and 114 per thousand: pure red gives 76 and prints, while
                // white gives 255 and does not.
                int gray = (((pixel >> 16) & 0xFF) * 299 + ((pixel >> 8) & 0xFF) * 587 + (pixel & 0xFF) * 114) / 1000;
                // A dot is printed where the pixel is opaque and dark; transparent counts as paper.
                if ((pixel >>> 24) >= 128 && gray < 128) {
                    data[8 + y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return AbstractHelper.toHexString(data);
    }
}
