/*
 * Gives out references to the two database nodes. getInstance lazily creates one shared helper,
 * and both node getters go through the one shared FirebaseDatabase handle that getFirebase creates
 * on first use.
 */
package br.com.melbetor.dr.remedio.activity.util;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

/**
 * Nodes of the realtime database: the leaflets and the pharmacies' price reports.
 */
public class FireBaseUtil {

    private static FireBaseUtil instance;

    /**
     * A static field, so every FireBaseUtil instance and every caller of getFirebase share the
     * same handle.
     */
    private static FirebaseDatabase firebase;

    public static FireBaseUtil getInstance() {
        if (instance == null) {
            instance = new FireBaseUtil();
        }
        return instance;
    }

    public static FirebaseDatabase getFirebase() {
        if (firebase == null) {
            firebase = FirebaseDatabase.getInstance();
        }
        return firebase;
    }

    /**
     * The key must match the node name in the database exactly; a different key just points to an
     * empty node.
     */
    public DatabaseReference getRemediosBula() {
        return getFirebase().getReference("remediosBula");
    }

    public DatabaseReference getDenunciaFarmacias() {
        return getFirebase().getReference("denunciaFarmacias");
    }
}
