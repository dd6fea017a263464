package provider;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.Environment;

import com.pelterio.tool.printer.R;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.util.HashMap;

/**
 * The roots that the app's FileProvider shares, read from res/xml/file_paths.xml (the paths its
 * manifest entry names), each by its name and canonical folder, with the provider's authority.
 */
public final class FileRoots {

    public final HashMap<String, File> roots = new HashMap<>();
    public final String authority;

    public FileRoots(String authority) {
        this.authority = authority;
    }

    /**
     * Reads each path element (root-path, files-path, cache-path, external-path,
     * external-files-path, external-cache-path) as name → base folder + path.
     */
    public static FileRoots load(Context context, String authority) {
        FileRoots fileRoots = new FileRoots(authority);
        // try-with-resources closes the parser even when parsing throws.
        try (XmlResourceParser parser = context.getResources().getXml(R.xml.file_paths)) {
            for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type != XmlPullParser.START_TAG) {
                    continue;
                }
                File base = null;
                // Unknown tags, including the root paths element, leave base null and are skipped
                // below.
                switch (parser.getName()) {
                    case "root-path":
                        base = new File("/");
                        break;
                    case "files-path":
                        base = context.getFilesDir();
                        break;
                    case "cache-path":
                        base = context.getCacheDir();
                        break;
                    case "external-path":
                        base = Environment.getExternalStorageDirectory();
                        break;
                    case "external-files-path":
                        // getExternalFilesDir and getExternalCacheDir return null when external
                        // storage is unavailable. Such entries are then left out.
                        base = context.getExternalFilesDir(null);
                        break;
                    case "external-cache-path":
                        base = context.getExternalCacheDir();
                        break;
                }
                String name = parser.getAttributeValue(null, "name");
                String path = parser.getAttributeValue(null, "path");
                if (base != null && name != null) {
                    // A missing path means the base folder itself. The canonical form resolves
                    // ".." and links, so isUnderRoot compares real locations. A repeated name
                    // replaces the earlier root.
                    fileRoots.roots.put(name, new File(base, path == null ? "" : path).getCanonicalFile());
                }
            }
        } catch (Exception e) {
            // Any failure, including getCanonicalFile's IOException, surfaces as
            // IllegalArgumentException with the cause kept.
            throw new IllegalArgumentException("Failed to parse the FileProvider paths", e);
        }
        return fileRoots;
    }

    /**
     * True when the canonical file path is the root itself or lies below it.
     */
    public static boolean isUnderRoot(String file, String root) {
        // The added slash stops sibling prefixes from matching. Under root /data/app, /data/app/x
        // matches and /data/apple does not. A root already ending in "/" is used as is.
        return file.equals(root) || file.startsWith(root.endsWith("/") ? root : root + "/");
    }
}
