/*
 * Handles each dose alarm broadcast. It builds the notification text from the intent's extras and
 * posts the notification under the ID_NOTIFICACAO id. It then looks up the medicine in Realm by
 * the COD_BARRA_REMEDIO barcode and, when that record's sound flag is true, starts the default
 * alarm ringtone. The ringtone is stored in GuiaMedApplication.ringtone, which a later broadcast
 * or a card's stop-sound button uses to stop it.
 */
package br.com.melbetor.dr.remedio.activity.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import br.com.melbetor.dr.remedio.R;
import br.com.melbetor.dr.remedio.activity.GuiaMedApplication;
import br.com.melbetor.dr.remedio.activity.MainMobileActivity;
import br.com.melbetor.dr.remedio.activity.domain.RemedioUtilizado;

/**
 * Receives the dose alarms scheduled by AlarmUtil: shows the medicine's notification and, when
 * its sound is on, plays the alarm ringtone.
 */
public class LembreteRemedioReceiver extends BroadcastReceiver {

    /**
     * Channel id; the same value is passed to NotificationCompat.Builder below, so changing one
     * means changing both.
     */
    private static final String CANAL = "LEMBRETE_REMEDIO";

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O on. Creating a channel that already exists does not
        // reset the user's settings, so doing it on every broadcast is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                    new NotificationChannel(CANAL, "Lembretes de remédio", NotificationManager.IMPORTANCE_HIGH));
        }

        // DESCRICAO_UTILIZACAO must be present, because the StringBuilder constructor throws on a
        // null string. For an every-8-hours schedule with DOSAGEM "1 Comprimido(s)" and no detail
        // or dates, the big text becomes "1 Comprimido(s)\n8 em 8 hora(s)".
        StringBuilder detalhe = new StringBuilder(intent.getStringExtra("DESCRICAO_UTILIZACAO"));
        String detalheUtilizacao = intent.getStringExtra("DETALHE_UTILIZACAO");
        if (detalheUtilizacao != null && !detalheUtilizacao.isEmpty()) {
            detalhe.append("\n").append(detalheUtilizacao);
        }
        // Only DATA_INICIO is checked; DATA_FIM is appended as given, so the two are expected to
        // come together.
        if (intent.getStringExtra("DATA_INICIO") != null) {
            detalhe.append("\nDe ").append(intent.getStringExtra("DATA_INICIO"))
                    .append(" até ").append(intent.getStringExtra("DATA_FIM"));
        }

        // Every reminder uses request code 0 for this intent, so all notifications share one
        // PendingIntent that opens the main activity.
        PendingIntent abrirApp = PendingIntent.getActivity(context, 0, new Intent(context, MainMobileActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder notificacao = new NotificationCompat.Builder(context, CANAL)
                .setSmallIcon(R.mipmap.ic_tempo)
                .setContentTitle("Hora de tomar " + intent.getStringExtra("NOME_REMEDIO"))
                .setContentText(intent.getStringExtra("DOSAGEM"))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(
                        intent.getStringExtra("DOSAGEM") + "\n" + detalhe))
                .setContentIntent(abrirApp)
                .setAutoCancel(true);
        // A repeated alarm reuses its id and so replaces its earlier notification instead of
        // adding a new one; a missing id falls back to 0.
        notificationManager.notify(intent.getIntExtra("ID_NOTIFICACAO", 0), notificacao.build());

        // findFirst returns null when the medicine has been deleted, and then no sound plays.
        RemedioUtilizado remedio = RealmUtil.getRealmInstance().where(RemedioUtilizado.class)
                .equalTo("codigoBarra", intent.getStringExtra("COD_BARRA_REMEDIO")).findFirst();
        // A null sound flag counts as off.
        if (remedio != null && remedio.getTocarAlarme() != null && remedio.getTocarAlarme()) {
            // A ringtone still playing is stopped first, or no button could reach it once replaced.
            if (GuiaMedApplication.ringtone != null) {
                GuiaMedApplication.ringtone.stop();
            }
            GuiaMedApplication.ringtone = RingtoneManager.getRingtone(context,
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
            // The alarm usage plays the sound on the alarm stream, so it follows the alarm volume
            // rather than the ringer volume.
            GuiaMedApplication.ringtone.setAudioAttributes(
                    new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build());
            GuiaMedApplication.ringtone.play();
        }
    }
}
