package br.com.melbetor.dr.remedio;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

import br.com.melbetor.dr.remedio.activity.GuiaMedApplication;
import br.com.melbetor.dr.remedio.activity.MainMobileActivity;
import cn.pedant.SweetAlert.SweetAlertDialog;
import com.google.firebase.database.FirebaseDatabase;
import com.squareup.okhttp.ConnectionPool;
import com.google.firebase.storage.FirebaseStorage;
import io.realm.Realm;
import standin.PushStandIn;
import standin.ServicoPrecoStandIn;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric with the stand-in servers on loopback: the price service through
 * the JVM's HTTP proxy setting, the push service through push.url.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static ServicoPrecoStandIn servicoPreco;
    protected static PushStandIn push;

    protected ActivityController<MainMobileActivity> controller;
    protected MainMobileActivity activity;

    @Before
    public void iniciarServidores() {
        if (servicoPreco == null) {
            servicoPreco = ServicoPrecoStandIn.iniciar(0);
            push = PushStandIn.iniciar(0);
        }
        apontarServicoPreco(servicoPreco.getPorta());
        System.setProperty("push.url", "http://127.0.0.1:" + push.getPorta() + "/fcm/send");
        // The stores and the ringtone are static, so each test starts them empty.
        Realm.getDefaultInstance().deleteAll();
        FirebaseDatabase.reset();
        FirebaseStorage.reset();
        GuiaMedApplication.ringtone = null;
    }

    protected static void apontarServicoPreco(int porta) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(porta));
        // A kept-alive connection would still go to the server pointed at before.
        ConnectionPool.getDefault().evictAll();
    }

    /**
     * Starts the app from its launcher intent, as Android does: the splash, then, once its timer
     * has run, the activity it starts.
     */
    protected MainMobileActivity iniciarPeloLauncher() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> classe = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        final Activity splash = Robolectric.buildActivity(classe, launcher).setup().get();
        esperar(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(splash).peekNextStartedActivity() != null;
            }
        });
        assertTrue(splash.isFinishing());
        return abrirApp(shadowOf(splash).getNextStartedActivity());
    }

    protected MainMobileActivity abrirApp(Intent intent) {
        controller = Robolectric.buildActivity(MainMobileActivity.class, intent).setup();
        activity = controller.get();
        ocioso();
        return activity;
    }

    protected MainMobileActivity abrirApp() {
        return abrirApp(new Intent());
    }

    /** Taps the drawer's item, as the user does. */
    protected void navegar(int id) {
        NavigationView menu = activity.findViewById(R.id.nav_view);
        assertTrue(activity.onNavigationItemSelected(menu.getMenu().findItem(id)));
        ocioso();
    }

    /** Runs what is due on the main looper. */
    protected static void ocioso() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, as answers from the servers arrive. */
    protected static void esperar(Callable<Boolean> condicao) {
        long fim = System.currentTimeMillis() + 10000;
        try {
            while (System.currentTimeMillis() < fim) {
                ocioso();
                if (condicao.call()) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("condição não atingida a tempo");
    }

    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T fragmento(final String tag) {
        esperar(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
                return f != null && f.isVisible();
            }
        });
        return (T) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The SweetAlertDialog on screen whose content text holds the given text. */
    protected static SweetAlertDialog dialogo(final String texto) {
        esperar(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dialogoComTexto(texto) != null;
            }
        });
        return dialogoComTexto(texto);
    }

    private static SweetAlertDialog dialogoComTexto(String texto) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof SweetAlertDialog && d.isShowing() && ((SweetAlertDialog) d).getContentText() != null
                    && ((SweetAlertDialog) d).getContentText().contains(texto)) {
                return (SweetAlertDialog) d;
            }
        }
        return null;
    }

    protected static String texto(View raiz, int id) {
        return ((TextView) raiz.findViewById(id)).getText().toString();
    }

    /** Lays a view out at a phone's size, as the screen would. */
    protected static void medir(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /**
     * Answers the screen's gallery pick (request 200) with a 60x40 PNG, as MediaStore does: its
     * DATA column gives the file's path, or none, as cloud galleries do; its URI gives the bytes.
     */
    protected static void escolherNaGaleria(Fragment tela, final boolean comCaminho) throws IOException {
        final File arquivo = File.createTempFile("foto", ".png");
        try (FileOutputStream saida = new FileOutputStream(arquivo)) {
            Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, saida);
        }
        Uri uri = Uri.parse("content://fotos/1");
        ShadowContentResolver resolver = shadowOf(tela.getActivity().getContentResolver());
        resolver.registerInputStream(uri, new FileInputStream(arquivo));
        resolver.setCursor(new BaseCursor() {
            @Override
            public int getCount() {
                return 1;
            }

            @Override
            public boolean moveToFirst() {
                return true;
            }

            @Override
            public int getColumnIndex(String coluna) {
                return coluna.equals(MediaStore.Images.Media.DATA) ? 0 : -1;
            }

            @Override
            public String getString(int coluna) {
                return comCaminho ? arquivo.getPath() : null;
            }

            @Override
            public void close() {
            }
        });
        tela.onActivityResult(200, Activity.RESULT_OK, new Intent().setData(uri));
    }

    protected static View filho(ViewGroup grupo, int posicao) {
        return grupo.getChildAt(posicao);
    }
}
