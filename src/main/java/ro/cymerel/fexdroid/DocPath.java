package ro.cymerel.fexdroid;

import java.io.File;

// Maps document ids back to filesystem paths. Only external-storage documents
// and raw: ids parse back to a plain file; anything else is refused here.
final class DocPath {
    private DocPath() {}

    static final String EXTERNAL_STORAGE = "com.android.externalstorage.documents";

    // Relative part of a document id ("<volume>:<relative>") under its volume:
    // a "primary" volume maps onto the given root, any other one onto /storage/<volume>.
    static File volume(File root, String volume, String relative) {
        // "primary" matches in any case. For example, "primary:Download/a" gives root/Download/a.
        File top = "primary".equalsIgnoreCase(volume) ? root : new File("/storage/" + volume);
        return relative.isEmpty() ? top : new File(top, relative);
    }

    static File document(String authority, String docId, File root) {
        if (docId == null) return null;
        // Checked before the authority, so raw: ids pass from any provider, but only with an
        // absolute path.
        if (docId.startsWith("raw:")) {
            // raw: ids carry a plain filesystem path
            return docId.length() > 4 && docId.charAt(4) == '/'
                    ? new File(docId.substring(4)) : null;
        }
        if (!EXTERNAL_STORAGE.equals(authority)) return null;
        // Split at the first colon; later colons stay in the relative part.
        int colon = docId.indexOf(':');
        return colon < 0 ? null : volume(root, docId.substring(0, colon), docId.substring(colon + 1));
    }
}
