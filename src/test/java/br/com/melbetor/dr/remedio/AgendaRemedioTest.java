/*
 * Robolectric tests for scheduling doses, the "my medicines" list and the reminder. Each test
 * launches the real activity, feeds a scanned barcode to it through its barcode listener, and
 * fills in the scheduling form by driving views and listeners directly. It then checks the saved
 * Realm record, the alarms held by the shadow AlarmManager, and the cards on the list. The private
 * helpers at the end simulate the inputs that need dialogs or pickers and read state back. Most
 * steps call ocioso so that posted fragment transactions and dialogs run before the next
 * assertion.
 */
package br.com.melbetor.dr.remedio;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import br.com.melbetor.dr.remedio.activity.GuiaMedApplication;
import br.com.melbetor.dr.remedio.activity.MainMobileActivity;
import br.com.melbetor.dr.remedio.activity.domain.RemedioUtilizado;
import br.com.melbetor.dr.remedio.activity.fragment.CadastroRemedioUtilizadoFragment;
import br.com.melbetor.dr.remedio.activity.fragment.ListaRemedioUtilizadoFragment;
import br.com.melbetor.dr.remedio.activity.fragment.MainTabFragment;
import br.com.melbetor.dr.remedio.activity.fragment.RemedioFragment;
import br.com.melbetor.dr.remedio.activity.util.Util;
import cn.pedant.SweetAlert.SweetAlertDialog;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import io.realm.Realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 9 (schedule doses), 10 (my medicines) and 11 (reminder). */
public class AgendaRemedioTest extends AppTestBase {

    private static final String EAN = "7897740513135"; // AMOXICILINA 500 MG
    /**
     * intValue keeps only the low 32 bits of the 13-digit number: 7897740513135 − 1838 × 2³² =
     * 3590623087, which as an int is −704344209. The tests expect the alarm request codes to equal
     * this value, and ID + 1 and ID + 2 for further daily times.
     */
    private static final int ID = Long.valueOf(EAN).intValue();

    /** Native graphics, as the start has, decode no gallery photo that can't be read. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void agendaDeHoraEmHoraEMostraEmMeusRemedios() throws Exception {
        abrirApp();
        CadastroRemedioUtilizadoFragment cadastro = abrirCadastro();
        View v = cadastro.getView();
        assertEquals("AMOXICILINA", texto(v, R.id.nome_produto));
        // The form shows "8 em 8 horas", while the card below shows "8 em 8 hora(s)"; each text is
        // checked separately.
        rolar(v, R.id.numero_horas, 8);
        assertEquals("8 em 8 horas", texto(v, R.id.texto_periodo));
        // The start time is delivered straight through the form's listener, with no time picker
        // dialog.
        cadastro.getHoraInicioListener().onTimeSet(null, 8, 0);
        ((TextView) v.findViewById(R.id.quantidade)).setText("2");
        ((CompoundButton) v.findViewById(R.id.tocar_alarme_check)).setChecked(true);
        // A camera result that carries a 4×4 bitmap as "data", followed by a gallery pick. The
        // stored photo is checked only through its decoded width of 300.
        Intent foto = new Intent().putExtra("data", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        cadastro.onActivityResult(100, Activity.RESULT_OK, foto);
        escolherNaGaleria(cadastro, false);
        v.findViewById(R.id.bt_agendar_dose).performClick();
        dialogo("Remédio agendado com sucesso");

        RemedioUtilizado r = registro();
        assertEquals(300, Util.StringBase64ToBitmap(r.getFotoRemedioBase64()).getWidth());
        assertEquals("HR", r.getPeriodo());
        assertEquals(Integer.valueOf(8), r.getHorasPeriodo());
        // The continuous-use switch was not touched here, so it is on by default.
        assertTrue(r.getUsoContinuo() && r.getTocarAlarme());
        assertEquals("I", r.getStatus());
        List<ScheduledAlarm> alarmes = alarmes();
        assertEquals(1, alarmes.size());
        // 8 × 3,600,000 = 28,800,000 ms between doses.
        assertEquals(8 * 3600000L, alarmes.get(0).interval);
        assertEquals(ID, shadowOf(alarmes.get(0).operation).getRequestCode());

        MainTabFragment tab = fragmento("MainTabFragment");
        // After scheduling, the home pager has switched to tab 1, "my medicines".
        assertEquals(1, ((ViewPager) tab.getView().findViewById(R.id.viewpager)).getCurrentItem());
        View card = cartao();
        assertEquals("AMOXICILINA", texto(card, R.id.nome_produto));
        assertEquals("2 Comprimido(s)", texto(card, R.id.descricao_dosagem));
        assertEquals("8 em 8 hora(s)", texto(card, R.id.descricao_utilizacao));
        assertEquals("Uso Contínuo", texto(card, R.id.uso_continuo));
        assertEquals(View.VISIBLE, card.findViewById(R.id.img_remedio).getVisibility());
    }

    @Test
    public void agendaTresVezesAoDiaEmGotasComDatas() {
        abrirApp();
        agendarTresVezesAoDia();
        dialogo("Remédio agendado com sucesso");

        RemedioUtilizado r = registro();
        assertEquals("FR", r.getPeriodo());
        assertEquals("5 Gota(s)", r.getDosagemFormatado());
        assertEquals("3X ao dia", r.getDescricaoUtilizacao());
        assertEquals("Tomar às 08:00h, 14:00h, 20:00h", r.getDetalheUtilizacao());
        // One daily alarm (86,400,000 ms) per chosen time: 08:00 uses ID, 14:00 uses ID + 1 and
        // 20:00 uses ID + 2.
        assertEquals(Arrays.asList(ID, ID + 1, ID + 2), codigosAlarmes(86400000L));

        View card = cartao();
        assertEquals("5 Gota(s)", texto(card, R.id.descricao_dosagem));
        assertEquals("3X ao dia", texto(card, R.id.descricao_utilizacao));
        assertEquals("Tomar às 08:00h, 14:00h, 20:00h", texto(card, R.id.detalhe_utilizacao));
        // Months passed to onDateSet start at 0, so (2030, 0, 10) is shown as 10/01/2030 and
        // (2030, 1, 20) as 20/02/2030.
        assertEquals("10/01/2030", texto(card, R.id.data_inicio));
        assertEquals("20/02/2030", texto(card, R.id.data_fim));
        // Without continuous use, the card hides its continuous-use row.
        assertEquals(View.GONE, card.findViewById(R.id.layout_uso_continuo).getVisibility());
    }

    @Test
    public void agendarDeNovoPerguntaESubstituiOsAlarmes() {
        abrirApp();
        agendarDeHoraEmHora(8, false);
        agendarTresVezesAoDia();
        // Scheduling an already scheduled barcode first asks for confirmation; the medicine is
        // rescheduled only after the confirm button is pressed.
        clicar(dialogo("Este medicamento já esta sendo tomado por você"), cn.pedant.SweetAlert.R.id.confirm_button);
        assertEquals(Arrays.asList(ID, ID + 1, ID + 2), codigosAlarmes(86400000L));
        agendarDeHoraEmHora(6, false);
        clicar(dialogo("Este medicamento já esta sendo tomado por você"), cn.pedant.SweetAlert.R.id.confirm_button);
        dialogo("Remédio agendado com sucesso");
        assertEquals(Integer.valueOf(6), registro().getHorasPeriodo());
        // The new every-6-hours plan (21,600,000 ms) leaves only ID; the earlier ID + 1 and ID + 2
        // alarms were cancelled.
        assertEquals(Arrays.asList(ID), codigosAlarmes(6 * 3600000L));
    }

    @Test
    public void validacaoListaTudoQueFaltaELimparDaFormularioNovo() {
        abrirApp();
        CadastroRemedioUtilizadoFragment cadastro = abrirCadastro();
        View v = cadastro.getView();
        v.findViewById(R.id.periodo_vezes_ao_dia).performClick();
        v.findViewById(R.id.dosagem_liquido).performClick();
        ((CompoundButton) v.findViewById(R.id.uso_continuo_switch)).setChecked(false);
        v.findViewById(R.id.bt_agendar_dose).performClick();
        // Each missing item adds one line ending in "\n", in this order.
        assertEquals("O campo quantidade é obrigatório\n"
                + "Para remédios que não são de uso contínuo é obrigatório uma data de início e fim\n"
                + "Nenhuma hora foi adicionada para tomar o remédio\n"
                + "Na dosagem liquida, escolha se a dosagem é em gotas ou mL\n",
                dialogo("obrigatório").getContentText());
        dialogo("obrigatório").dismiss();

        // Clearing swaps in a new form fragment that is still filled with the scanned product.
        v.findViewById(R.id.bt_limpar).performClick();
        ocioso();
        CadastroRemedioUtilizadoFragment novo = fragmento(CadastroRemedioUtilizadoFragment.TAG);
        assertNotSame(cadastro, novo);
        v = novo.getView();
        assertEquals("AMOXICILINA", texto(v, R.id.nome_produto));
        v.findViewById(R.id.bt_agendar_dose).performClick();
        // A fresh form is in hourly mode, so only the quantity and the start time are required.
        assertEquals("O campo quantidade é obrigatório\nHora início é obrigatório\n",
                dialogo("obrigatório").getContentText());
        dialogo("obrigatório").dismiss();

        ((TextView) v.findViewById(R.id.quantidade)).setText("1");
        v.findViewById(R.id.periodo_vezes_ao_dia).performClick();
        rolar(v, R.id.numero_vezes_ao_dia, 2);
        escolherHora(novo, 1, 8, 0);
        ((CompoundButton) v.findViewById(R.id.uso_continuo_switch)).setChecked(false);
        // The start date is 10 June 2030 and the end date is 10 May 2030, so the end comes before
        // the start. Two doses a day with only one time chosen also leaves a time unset.
        novo.getDataInicioListener().onDateSet(null, 2030, 5, 10);
        novo.getDataFimListener().onDateSet(null, 2030, 4, 10);
        v.findViewById(R.id.bt_agendar_dose).performClick();
        assertEquals("A data fim deve ser posterior a data de início\n"
                + "Ainda existem horários para tomar o remédio que não foi especificado\n",
                dialogo("data fim").getContentText());
        // None of the failed attempts saved anything.
        assertTrue(Realm.getDefaultInstance().where(RemedioUtilizado.class).findAll().isEmpty());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void meusRemediosPararRetomarFotoAbrirEExcluir() throws Exception {
        abrirApp();
        agendarTresVezesAoDia();
        navegar(R.id.nav_inicio);
        navegar(R.id.nav_meus_remedios);
        MainTabFragment tab = fragmento("MainTabFragment");
        assertEquals(1, ((ViewPager) tab.getView().findViewById(R.id.viewpager)).getCurrentItem());
        View card = cartao();

        // Stopping cancels every alarm and sets the status to "C".
        card.findViewById(R.id.btn_stop).performClick();
        assertTrue(alarmes().isEmpty());
        assertEquals("C", registro().getStatus());
        // An hour saved on an earlier day, whose moment today has passed: play starts it tomorrow.
        registro().getHorasRemedio().get(0).setHora(new Date(System.currentTimeMillis() - 86340000L));
        assertEquals(View.VISIBLE, card.findViewById(R.id.btn_play_pause).getVisibility());
        card.findViewById(R.id.btn_play_pause).performClick();
        // Play schedules all three daily alarms again, each with a trigger time in the future.
        assertEquals(Arrays.asList(ID, ID + 1, ID + 2), codigosAlarmes(86400000L));
        assertEquals("I", registro().getStatus());

        card.findViewById(R.id.card_view_foto).performClick();
        dialogo("Escolha").dismiss();
        // The photo result is delivered straight to the list fragment, the way it would come back
        // from the camera.
        meusRemedios().onActivityResult(100, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
        assertEquals(View.VISIBLE, cartao().findViewById(R.id.img_remedio).getVisibility());
        escolherNaGaleria(meusRemedios(), false);
        assertEquals(300, Util.StringBase64ToBitmap(registro().getFotoRemedioBase64()).getWidth());

        // Tapping the card opens the medicine's detail screen; back returns to the list.
        cartao().performClick();
        RemedioFragment detalhe = fragmento("RemedioFragment");
        assertEquals("AMOXICILINA", texto(detalhe.getView(), R.id.nome_produto));
        activity.onBackPressed();
        ocioso();

        cartao().performLongClick();
        SweetAlertDialog excluir = dialogo("Deseja excluir o remédio AMOXICILINA?");
        // The confirm button's label is checked as well as the dialog's question.
        assertEquals("SIM", ((TextView) excluir.findViewById(cn.pedant.SweetAlert.R.id.confirm_button)).getText().toString());
        clicar(excluir, cn.pedant.SweetAlert.R.id.confirm_button);
        // Deleting removes the record and its alarms, and the list shows its empty-state layout.
        assertNull(registro());
        assertTrue(alarmes().isEmpty());
        assertEquals(View.VISIBLE, meusRemedios().getView().findViewById(R.id.layout_lista_vazia).getVisibility());
    }

    @Test
    public void lembreteNotificaTocaEPararSom() throws Exception {
        // A device with its alarm volume up and a playable default alarm sound.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE))
                .setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
        abrirApp();
        agendarDeHoraEmHora(8, true);

        // Sending the alarm's PendingIntent delivers the broadcast to the reminder receiver, as
        // the system would when the alarm fires.
        alarmes().get(0).operation.send();
        ocioso();
        List<Notification> notificacoes = shadowOf((NotificationManager) activity
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, notificacoes.size());
        Notification n = notificacoes.get(0);
        assertEquals("Hora de tomar AMOXICILINA", n.extras.getString(Notification.EXTRA_TITLE));
        // The dosage and the description, with no detail or date lines, because the schedule is
        // hourly and continuous.
        assertEquals("1 Comprimido(s)\n8 em 8 hora(s)", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertTrue(GuiaMedApplication.ringtone.isPlaying());
        // A second reminder rings while the first still plays.
        Ringtone primeiro = GuiaMedApplication.ringtone;
        alarmes().get(0).operation.send();
        ocioso();
        // The second reminder stores a new ringtone; the check at 998 confirms that the first one
        // was stopped too.
        assertNotSame(primeiro, GuiaMedApplication.ringtone);

        // The user taps the notification: the app opens, and "my medicines" offers to stop the sound.
        n.contentIntent.send();
        // The notification's tap intent starts MainMobileActivity, and the test reopens the app
        // with that intent.
        Intent aberta = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainMobileActivity.class.getName(), aberta.getComponent().getClassName());
        abrirApp(aberta);
        navegar(R.id.nav_meus_remedios);
        View card = cartao();
        View pararSom = card.findViewById(R.id.btn_stop_som);
        assertEquals(View.VISIBLE, pararSom.getVisibility());
        pararSom.performClick();
        assertFalse(GuiaMedApplication.ringtone.isPlaying() || primeiro.isPlaying());
        // Once the sound stops, the stop-sound button is hidden but keeps its space.
        assertEquals(View.INVISIBLE, pararSom.getVisibility());

        // Sound switched off on the card: the next reminder is silent.
        ((CompoundButton) card.findViewById(R.id.tocar_alarme_check)).setChecked(false);
        // Unchecking the box on the card saves the change at once.
        assertFalse(registro().getTocarAlarme());
        alarmes().get(0).operation.send();
        ocioso();
        // The receiver skips the sound, so the stored ringtone is still the one that was stopped.
        assertFalse(GuiaMedApplication.ringtone.isPlaying());
    }

    @Test
    public void regrasDeTextoDaDosagemEDaUtilizacao() {
        RemedioUtilizado r = new RemedioUtilizado();
        r.setQuantidade("2");
        r.setTipoDosagem("CAP");
        assertEquals("2 Cápsula(s)", r.getDosagemFormatado());
        r.setTipoDosagem("LIQ");
        r.setMl(true);
        assertEquals("2 mL", r.getDosagemFormatado());
        r.setQuantidade(null);
        assertEquals("", r.getDosagemFormatado());
        r.setPeriodo("HR");
        r.setHorasPeriodo(12);
        assertEquals("12 em 12 hora(s)", r.getDescricaoUtilizacao());
        assertEquals("", r.getDetalheUtilizacao());
    }

    // --- helpers ---

    private CadastroRemedioUtilizadoFragment abrirCadastro() {
        // Simulates a scan by handing an EAN-13 result straight to the activity's barcode
        // listener, which opens the medicine's detail screen.
        activity.getResultCodBarListener().leituraCodBar(new Result(EAN, null, null, BarcodeFormat.EAN_13));
        RemedioFragment detalhe = fragmento("RemedioFragment");
        detalhe.getView().findViewById(R.id.agendar_dose_fab).performClick();
        return fragmento(CadastroRemedioUtilizadoFragment.TAG);
    }

    /**
     * The period button is never tapped, so this relies on the form's default hourly mode.
     */
    private void agendarDeHoraEmHora(int horas, boolean som) {
        CadastroRemedioUtilizadoFragment cadastro = abrirCadastro();
        View v = cadastro.getView();
        rolar(v, R.id.numero_horas, horas);
        cadastro.getHoraInicioListener().onTimeSet(null, 8, 0);
        ((TextView) v.findViewById(R.id.quantidade)).setText("1");
        ((CompoundButton) v.findViewById(R.id.tocar_alarme_check)).setChecked(som);
        v.findViewById(R.id.bt_agendar_dose).performClick();
        ocioso();
    }

    private void agendarTresVezesAoDia() {
        CadastroRemedioUtilizadoFragment cadastro = abrirCadastro();
        View v = cadastro.getView();
        v.findViewById(R.id.periodo_vezes_ao_dia).performClick();
        rolar(v, R.id.numero_vezes_ao_dia, 3);
        escolherHora(cadastro, 1, 8, 0);
        escolherHora(cadastro, 2, 14, 0);
        escolherHora(cadastro, 3, 20, 0);
        // Choosing liquid reveals the drops/mL checkboxes; one of them must be ticked, as the
        // validation test shows.
        v.findViewById(R.id.dosagem_liquido).performClick();
        assertEquals(View.VISIBLE, v.findViewById(R.id.layout_check).getVisibility());
        ((CompoundButton) v.findViewById(R.id.check_gotas)).setChecked(true);
        ((TextView) v.findViewById(R.id.quantidade)).setText("5");
        ((CompoundButton) v.findViewById(R.id.uso_continuo_switch)).setChecked(false);
        cadastro.getDataInicioListener().onDateSet(null, 2030, 0, 10);
        cadastro.getDataFimListener().onDateSet(null, 2030, 1, 20);
        v.findViewById(R.id.bt_agendar_dose).performClick();
        ocioso();
    }

    /** Turns a number picker's wheel to a value, as the user does. */
    private static void rolar(View raiz, int id, int valor) {
        NumberPicker picker = raiz.findViewById(id);
        int antes = picker.getValue();
        // NumberPicker.setValue does not call the change listener, so the listener is called by
        // hand with the old and new values.
        picker.setValue(valor);
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, antes, valor);
        ocioso();
    }

    /** Taps the row's clock, then picks the time, as its time picker dialog does. */
    private void escolherHora(CadastroRemedioUtilizadoFragment cadastro, int linha, int h, int m) {
        // The hour rows carry the view ids 1, 2 and 3 in order; tapping a row opens its time
        // picker dialog.
        cadastro.getView().findViewById(linha).performClick();
        ocioso();
        DialogFragment relogio = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("HORA_REMEDIO_DIALOG");
        // The time is delivered through the form's listener, and then the dialog is dismissed so
        // it does not stay on top.
        cadastro.getHoraRemedioListener().onTimeSet(null, h, m);
        relogio.dismiss();
        ocioso();
    }

    private static void clicar(SweetAlertDialog dialogo, int botao) {
        dialogo.findViewById(botao).performClick();
        ocioso();
    }

    private static RemedioUtilizado registro() {
        // Returns null once the medicine has been deleted.
        return Realm.getDefaultInstance().where(RemedioUtilizado.class).equalTo("codigoBarra", EAN).findFirst();
    }

    private List<ScheduledAlarm> alarmes() {
        // Only alarms that are still scheduled; cancelled ones are no longer listed.
        return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    /**
     * Request codes of the scheduled alarms, in order, each repeating at the given interval from a
     * moment to come and carrying its request code as its notification id.
     */
    private List<Integer> codigosAlarmes(long intervalo) {
        List<Integer> codigos = new ArrayList<>();
        for (ScheduledAlarm a : alarmes()) {
            assertEquals(intervalo, a.interval);
            assertTrue(a.triggerAtTime > System.currentTimeMillis());
            // Each alarm's notification id extra must equal its request code.
            assertEquals(shadowOf(a.operation).getRequestCode(), shadowOf(a.operation).getSavedIntent().getIntExtra("ID_NOTIFICACAO", -1));
            codigos.add(shadowOf(a.operation).getRequestCode());
        }
        // The codes are sorted into natural order, so the order in which the alarms were scheduled
        // does not matter.
        codigos.sort(null);
        return codigos;
    }

    private ListaRemedioUtilizadoFragment meusRemedios() {
        // The tab fragments live in the activity's own manager, so the list is found there and not
        // inside MainTabFragment.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof ListaRemedioUtilizadoFragment) {
                return (ListaRemedioUtilizadoFragment) f;
            }
        }
        // Fails the test when no list fragment exists.
        throw new AssertionError("Meus Remédios não aberto");
    }

    /** The first card of "my medicines", laid out as on screen. */
    private View cartao() {
        ocioso();
        RecyclerView lista = meusRemedios().getView().findViewById(R.id.recycler_view);
        assertEquals(View.VISIBLE, lista.getVisibility());
        // A RecyclerView creates no child views until it has been measured and laid out, so
        // without this getChildAt(0) would return null.
        medir(lista);
        return lista.getChildAt(0);
    }
}
