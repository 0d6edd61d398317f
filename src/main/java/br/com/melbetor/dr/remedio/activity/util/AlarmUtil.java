package br.com.melbetor.dr.remedio.activity.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Repeating reminders. An alarm is known by its id and its intent's action, not by the extras, so
 * an intent with the same action and no extras cancels it.
 */
public class AlarmUtil {

    public static void agendarRepetir(Context context, Intent intent, int id, long inicio, long intervalo) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, inicio, intervalo, criarPendingIntent(context, intent, id));
    }

    public static void cancelar(Context context, Intent intent, int id) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = criarPendingIntent(context, intent, id);
        alarmManager.cancel(pendingIntent);
        pendingIntent.cancel();
    }

    private static PendingIntent criarPendingIntent(Context context, Intent intent, int id) {
        // Naming the package lets the broadcast reach the receiver declared in the manifest.
        Intent lembrete = new Intent(intent).setPackage(context.getPackageName());
        return PendingIntent.getBroadcast(context, id, lembrete,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
