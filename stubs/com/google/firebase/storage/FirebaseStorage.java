// Stand-in for Firebase's FirebaseStorage: keeps uploaded bytes in memory by bucket and path; not the real library.
package com.google.firebase.storage;

import java.util.HashMap;
import java.util.Map;

public class FirebaseStorage {

    private static final FirebaseStorage INSTANCE = new FirebaseStorage();
    static final Map<String, byte[]> FILES = new HashMap<String, byte[]>();

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    /** url: "gs://bucket" or "gs://bucket/path". */
    public StorageReference getReferenceFromUrl(String url) {
        String rest = url.substring("gs://".length());
        int slash = rest.indexOf('/');
        return slash < 0 ? new StorageReference(rest, "")
                : new StorageReference(rest.substring(0, slash), "").child(rest.substring(slash + 1));
    }

    /** The bytes stored at "gs://bucket/path", or null (for tests). */
    public static byte[] getBytes(String gsUrl) {
        return FILES.get(gsUrl);
    }

    /** Drops all stored files (for tests). */
    public static void reset() {
        FILES.clear();
    }
}
