// Stand-in for Firebase's StorageReference: a bucket and path in the in-memory storage; not the real library.
package com.google.firebase.storage;

import android.net.Uri;

public class StorageReference {

    private final String bucket;
    private final String path;

    StorageReference(String bucket, String path) {
        this.bucket = bucket;
        this.path = path;
    }

    public StorageReference child(String child) {
        String joined = path;
        for (String part : child.split("/")) {
            if (!part.isEmpty()) {
                joined = joined.isEmpty() ? part : joined + "/" + part;
            }
        }
        return new StorageReference(bucket, joined);
    }

    /** Stores the bytes at once; the returned task has already succeeded. */
    public UploadTask putBytes(byte[] bytes, StorageMetadata metadata) {
        FirebaseStorage.FILES.put("gs://" + bucket + "/" + path, bytes.clone());
        String url = "https://firebasestorage.googleapis.com/v0/b/" + bucket + "/o/" + Uri.encode(path) + "?alt=media";
        return new UploadTask(new UploadTask.TaskSnapshot(Uri.parse(url)));
    }
}
