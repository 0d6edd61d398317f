package br.com.melbetor.dr.remedio.activity.util;

import io.realm.Realm;

/**
 * The app's Realm, set up by GuiaMedApplication at start.
 */
public class RealmUtil {

    public static Realm getRealmInstance() {
        return Realm.getDefaultInstance();
    }
}
