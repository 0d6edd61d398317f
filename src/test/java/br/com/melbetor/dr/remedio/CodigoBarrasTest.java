package br.com.melbetor.dr.remedio;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import br.com.melbetor.dr.remedio.activity.fragment.ScannerCodBarFragment;
import cn.pedant.SweetAlert.SweetAlertDialog;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;
import me.dm7.barcodescanner.core.CameraPreview;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 4: a decoded barcode is looked up, from the home card and from the drawer. */
public class CodigoBarrasTest extends AppTestBase {

    private static final String UM = "7897740513135";      // AMOXICILINA 500 MG
    private static final String DOIS = "7892111149630";    // two DIPIRONA SODICA presentations
    private static final String NENHUM = "7890000000000";

    @Test
    public void cartaoDoInicioLeCodigoEAbreDetalheListaOuAvisa() {
        permitirCamera();
        abrirApp();
        activity.findViewById(R.id.card_view_scanner_cod_barra).performClick();

        ler(UM);
        assertEquals(300, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        View detalhe = fragmento("RemedioFragment").getView();
        assertEquals("AMOXICILINA", texto(detalhe, R.id.nome_produto));
        assertEquals("500 MG CAP GEL DURA CT BL AL PLAS INC X 21", texto(detalhe, R.id.descricao));
        assertFalse(carregando());

        voltarAoScanner();
        ler(DOIS);
        assertEquals(Arrays.asList("500 MG COM CT BL AL PLAS TRANS X 10", "1 G COM CT BL AL PLAS TRANS X 10"), listaMostrada());

        voltarAoScanner();
        ler(NENHUM);
        dialogo("Remédio não encontrado");
        assertFalse(carregando());

        // The user leaves the app before the next answer comes: it only hides the spinner.
        ler(UM);
        controller.pause().stop().destroy();
        esperar(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !carregando();
            }
        });
    }

    @Test
    public void gavetaLeCodigoEAbreDetalheOuLista() {
        permitirCamera();
        abrirApp();
        navegar(R.id.nav_codigo_barras);

        ler(UM);
        assertEquals(300, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertEquals("AMOXICILINA", texto(fragmento("RemedioFragment").getView(), R.id.nome_produto));

        voltarAoScanner();
        ler(DOIS);
        assertEquals(Arrays.asList("500 MG COM CT BL AL PLAS TRANS X 10", "1 G COM CT BL AL PLAS TRANS X 10"), listaMostrada());

        // No match: the drawer's scanner shows nothing and stays open once the spinner goes.
        voltarAoScanner();
        ler(NENHUM);
        esperar(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !carregando();
            }
        });
        assertTrue(fragmento("ScannerCodBarFragment").isVisible());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("RemedioFragment"));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("ListaRemedioFragment"));
    }

    @Test
    public void scannerPedePermissaoDaCameraELigaAoReceber() {
        abrirApp();
        activity.findViewById(R.id.card_view_scanner_cod_barra).performClick();
        final ViewGroup scanner = (ViewGroup) fragmento("ScannerCodBarFragment").getView();
        ShadowActivity.PermissionsRequest pedido = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.CAMERA), Arrays.asList(pedido.requestedPermissions));
        assertEquals(0, scanner.getChildCount());

        permitirCamera();
        activity.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The camera opens on the scanner's own thread, then its preview joins the view.
        esperar(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return scanner.getChildCount() > 0;
            }
        });
    }

    @Test
    public void scannerVoltaALerAposUmaBusca() throws Exception {
        ZXingScannerView scanner = scannerDoCartao();
        CameraPreview preview = previewAberto(scanner, null);
        // The frames' settings: the stand-in camera shares them by id with the scanner's.
        Camera camera = Camera.open();

        scanner.onPreviewFrame(quadro(scanner, camera, UM), camera);
        assertEquals("AMOXICILINA", texto(fragmento("RemedioFragment").getView(), R.id.nome_produto));
        // Back on the scanner, the camera opens again and the next code in front of it is read too.
        voltarAoScanner();
        previewAberto(scanner, preview);
        scanner.onPreviewFrame(quadro(scanner, camera, DOIS), camera);
        assertEquals(2, listaMostrada().size());
    }

    @Test
    public void scannerLeOutroCodigoAposNaoEncontrado() throws Exception {
        ZXingScannerView scanner = scannerDoCartao();
        previewAberto(scanner, null);
        Camera camera = Camera.open();

        scanner.onPreviewFrame(quadro(scanner, camera, NENHUM), camera);
        dialogo("Remédio não encontrado").findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        // Still on the scanner: after its pause it reads the next code in front of the camera.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        scanner.onPreviewFrame(quadro(scanner, camera, UM), camera);
        assertEquals("AMOXICILINA", texto(fragmento("RemedioFragment").getView(), R.id.nome_produto));
    }

    @After
    public void tirarCamera() {
        ShadowCamera.clearCameraInfo();
    }

    /** The home card's scanner, with the device's back camera, mounted at 90 degrees as on phones. */
    private ZXingScannerView scannerDoCartao() {
        Camera.CameraInfo traseira = new Camera.CameraInfo();
        traseira.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        traseira.orientation = 90;
        ShadowCamera.addCameraInfo(0, traseira);
        permitirCamera();
        abrirApp();
        activity.findViewById(R.id.card_view_scanner_cod_barra).performClick();
        return (ZXingScannerView) fragmento("ScannerCodBarFragment").getView();
    }

    /**
     * Waits for the camera, opened on the scanner's own thread, to join its preview to the view
     * (another than the given one), and starts that preview: on the device it starts when its
     * surface comes, and Robolectric gives it none.
     */
    private static CameraPreview previewAberto(final ZXingScannerView scanner, final View anterior) {
        esperar(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return scanner.getChildCount() > 0 && scanner.getChildAt(0) != anterior;
            }
        });
        CameraPreview preview = (CameraPreview) scanner.getChildAt(0);
        preview.showCameraPreview();
        return preview;
    }

    /**
     * A preview frame (NV21, at the camera's preview size) showing the code's EAN-13 bars across
     * the scanner's framing rect once the frame is turned upright, as the phone's camera gives it.
     */
    private static byte[] quadro(ZXingScannerView scanner, Camera camera, String codigo) throws Exception {
        Camera.Size tamanho = camera.getParameters().getPreviewSize();
        int largura = tamanho.width, altura = tamanho.height;
        Rect area = scanner.getFramingRectInPreview(altura, largura);
        BitMatrix barras = new EAN13Writer().encode(codigo, BarcodeFormat.EAN_13, area.width(), 1);
        byte[] quadro = new byte[largura * altura * 3 / 2];
        Arrays.fill(quadro, (byte) 128);
        for (int y = 0; y < altura; y++) {
            // Row y of the frame is column altura - 1 - y of the upright frame.
            int x = altura - 1 - y - area.left;
            boolean preto = x >= 0 && x < barras.getWidth() && barras.get(x, 0);
            Arrays.fill(quadro, y * largura, (y + 1) * largura, (byte) (preto ? 0 : 255));
        }
        return quadro;
    }

    private static void permitirCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /** Hands the open scanner a decoded code, as the scanner library does. */
    private void ler(String codigo) {
        ScannerCodBarFragment scanner = fragmento("ScannerCodBarFragment");
        scanner.handleResult(new Result(codigo, null, null, BarcodeFormat.EAN_13));
    }

    private void voltarAoScanner() {
        activity.onBackPressed();
        ocioso();
        fragmento("ScannerCodBarFragment");
    }

    /** The presentations shown by the opened list screen. */
    private List<String> listaMostrada() {
        View tela = fragmento("ListaRemedioFragment").getView();
        medir(tela);
        RecyclerView lista = tela.findViewById(R.id.recycler_view);
        assertEquals(2, lista.getAdapter().getItemCount());
        return Arrays.asList(texto(lista.getChildAt(0), R.id.descricao), texto(lista.getChildAt(1), R.id.descricao));
    }

    /** Whether the lookup's spinner is on screen. */
    private static boolean carregando() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof SweetAlertDialog && ((SweetAlertDialog) d).getAlerType() == SweetAlertDialog.PROGRESS_TYPE
                    && d.isShowing() && d.getWindow().getDecorView().getVisibility() == View.VISIBLE) {
                return true;
            }
        }
        return false;
    }
}
