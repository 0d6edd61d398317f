package br.com.melbetor.dr.remedio.activity;

import android.app.Application;
import android.media.Ringtone;

import io.realm.Realm;

public class GuiaMedApplication extends Application {

    /**
     * The alarm sound of the last reminder, kept so that a card's stop-sound button can stop it.
     */
    public static Ringtone ringtone;

    @Override
    public void onCreate() {
        super.onCreate();
        Realm.init(this);
    }
}
