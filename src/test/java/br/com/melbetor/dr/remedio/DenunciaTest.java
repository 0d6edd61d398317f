/*
 * Tests reporting a price and listing the reports, end to end under Robolectric. A scanned EAN
 * opens the product detail, and its report button opens the form. The map screen picks the
 * pharmacy's place, and publishing writes a record under the reports node and sends a push
 * message. The helpers gravar and ler write and read that node directly, so list tests can seed
 * reports with chosen dates. ultimoPush waits for a push message newer than a count taken before
 * the action, because the push server outlives each test.
 */
package br.com.melbetor.dr.remedio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import br.com.melbetor.dr.remedio.activity.domain.RemedioDenuncia;
import br.com.melbetor.dr.remedio.activity.fragment.MapaFarmaciaFragment;
import br.com.melbetor.dr.remedio.activity.util.FireBaseUtil;
import br.com.melbetor.dr.remedio.activity.util.MaskMonetaria;
import br.com.melbetor.dr.remedio.activity.util.Util;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 12 (report a price) and 13 (reports list), with the mask and the one-month rule. */
public class DenunciaTest extends AppTestBase {

    /**
     * Every report uses this code, which the detail screen resolves to AMOXICILINA with a maximum
     * PMC of R$ 29,29.
     */
    private static final String EAN = "7897740513135";
    /**
     * Both location permissions go in this order, so every onRequestPermissionsResult call below
     * passes two-element result arrays that line up with them.
     */
    private static final String[] LOCALIZACAO = {ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION};

    /** Native graphics, as the start has, read a gallery file through its descriptor. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void publicarDenunciaComFoto() throws Exception {
        // With no detour through the list, the form opens straight from the scanned code and is
        // already filled with the product's name and maximum PMC.
        View form = abrirFormulario(false);
        assertEquals("AMOXICILINA", texto(form, R.id.nome_remedio));
        assertEquals("R$ 29,29", texto(form, R.id.pmc_maximo));

        // Publishing an empty form shows a single dialog listing every missing field. dialogo
        // finds it by its first line, and the loop checks that the other lines are in the same
        // text.
        form.findViewById(R.id.bt_publicar_denuncia).performClick();
        String msg = dialogo("Falta selecionar no mapa a Farmácia").getContentText();
        for (String falta : new String[] {"nome da farmácia é obrigatório", "telefone da farmácia é obrigatório",
                "valor cobrado pela farmácia é obrigatório"}) {
            assertTrue(msg, msg.contains(falta));
        }
        // The same dialog is found again by a shorter substring. Dismissing it matters because
        // dialogoComTexto only matches dialogs still showing, so later lookups can't return it.
        dialogo("Falta").dismiss();

        // Tapping the pick screen's map chooses the place. After its back button, the form's own
        // map must show both a marker and its camera at that point.
        LatLng local = new LatLng(-15.7942, -47.8822);
        form.findViewById(R.id.add_local_fab).performClick();
        Fragment mapa = fragmento("MapaFarmaciaFragment");
        assertTrue(mapa(mapa).performClick(local));
        mapa.getView().findViewById(R.id.voltar_mapa_fab).performClick();
        fragmento("CadastroDenunciaFragment");
        GoogleMap mapaForm = mapa(activity.getSupportFragmentManager().findFragmentByTag("CadastroDenunciaFragment"));
        assertEquals(local, mapaForm.getMarkers().get(0).getPosition());
        assertEquals(local, mapaForm.getCameraPosition().target);

        ((EditText) form.findViewById(R.id.nome_farmacia)).setText("Drogaria Sol");
        EditText telefone = form.findViewById(R.id.telefone_farmacia);
        // A nine-digit phone is rejected. Eleven digits pass, and the mask turns them into "(11)
        // 987654321".
        telefone.setText("119876543");
        form.findViewById(R.id.bt_publicar_denuncia).performClick();
        dialogo("O telefone da farmácia é inválido").dismiss();
        telefone.setText("11987654321");
        assertEquals("(11) 987654321", telefone.getText().toString());
        EditText valor = form.findViewById(R.id.valor_remedio);
        // The money mask reads the digits as cents, so "1234" becomes R$12,34. It adds no space
        // after R$, unlike the PMC labels.
        valor.setText("1234");
        assertEquals("R$12,34", valor.getText().toString());

        Fragment cadastro = activity.getSupportFragmentManager().findFragmentByTag("CadastroDenunciaFragment");
        // A gallery file found through MediaStore's DATA column, then a camera photo, then a
        // gallery photo whose provider gives no path: each replaces the one before.
        escolherNaGaleria(cadastro, true);
        // The camera result (request 100) carries its bitmap in the "data" extra, and getting it
        // makes the photo view visible. Both gallery picks use request 200, and the last one gives
        // no path, so only the content URI supplies the bytes.
        Intent foto = new Intent().putExtra("data", Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888));
        cadastro.onActivityResult(100, Activity.RESULT_OK, foto);
        assertEquals(View.VISIBLE, form.findViewById(R.id.img_farmacia).getVisibility());
        escolherNaGaleria(cadastro, false);

        // The count is taken before publishing, so ultimoPush waits for a message sent by this
        // action, not one left from an earlier test.
        int antes = push.getMensagens().size();
        form.findViewById(R.id.bt_publicar_denuncia).performClick();
        dialogo("A denúncia foi publicada com sucesso!");
        fragmento("RemedioFragment");

        // ler returns whatever its listener stored during addValueEventListener, so it relies on
        // the database calling back before that call returns.
        Map<String, Object> denuncias = ler();
        assertEquals(1, denuncias.size());
        Map<?, ?> d = (Map<?, ?>) denuncias.values().iterator().next();
        assertEquals("Drogaria Sol", d.get("nomeFarmacia"));
        assertEquals("(11) 987654321", d.get("telefoneFarmacia"));
        // The masked "R$12,34" is stored as the double 12.34, while the PMC is stored as the text
        // "29,29".
        assertEquals(12.34, d.get("valorCobrado"));
        assertEquals(local.latitude, d.get("latFarmacia"));
        assertEquals(local.longitude, d.get("lngFarmacia"));
        assertEquals("AMOXICILINA", d.get("nomeRemedio"));
        assertEquals(EAN, d.get("codigoBarra"));
        assertEquals("29,29", d.get("valorPmcMaximo"));
        // The stored photo decodes at 300 pixels wide, even though every picked image here is
        // 60x40 or 4x3.
        assertEquals(300, Util.StringBase64ToBitmap((String) d.get("fotoFarmacia64")).getWidth());
        Calendar hoje = Calendar.getInstance();
        // mesDenuncia holds Calendar.MONTH, which is zero-based. Numbers come back from the
        // database map as Long, hence the casts.
        assertEquals((long) hoje.get(Calendar.MONTH), d.get("mesDenuncia"));
        assertEquals((long) hoje.get(Calendar.DAY_OF_MONTH), d.get("diaDenuncia"));
        // The photo is also uploaded to storage, named after the pharmacy.
        assertNotNull(FirebaseStorage.getBytes("gs://app-bucket.example/DENUNCIAS/FARMACIAS/Drogaria Sol.png"));

        // The notification's image is the public download address of that stored file, with its
        // path separators and spaces percent-encoded.
        JsonObject n = ultimoPush(antes).getAsJsonObject("notification");
        assertEquals("Nova Denúncia Realizada", n.get("title").getAsString());
        assertTrue(n.get("body").getAsString().contains("Drogaria Sol"));
        assertEquals("https://firebasestorage.googleapis.com/v0/b/app-bucket.example/o/"
                + "DENUNCIAS%2FFARMACIAS%2FDrogaria%20Sol.png?alt=media", n.get("image").getAsString());
    }

    @Test
    public void publicarSemFotoUsaImagemPadrao() {
        // The reports list, opened and left before, doesn't stop the report.
        View form = abrirFormulario(true);
        form.findViewById(R.id.add_local_fab).performClick();
        assertTrue(mapa(fragmento("MapaFarmaciaFragment")).performClick(new LatLng(-23.5, -46.6)));
        // Popping the back stack, instead of using the map's back button, still returns to the
        // form with its fields kept.
        activity.getSupportFragmentManager().popBackStack();
        ((EditText) form.findViewById(R.id.nome_farmacia)).setText("Farma Lua");
        ((EditText) form.findViewById(R.id.telefone_farmacia)).setText("1133334444");
        ((EditText) form.findViewById(R.id.valor_remedio)).setText("5");
        int antes = push.getMensagens().size();
        form.findViewById(R.id.bt_publicar_denuncia).performClick();
        dialogo("publicada com sucesso");

        Map<?, ?> d = (Map<?, ?>) ler().values().iterator().next();
        // The masked "5" is five cents, so 0.05 is stored.
        assertEquals(0.05, d.get("valorCobrado"));
        JsonObject p = ultimoPush(antes);
        // With no photo, the notification points at a default pharmacy image. Its data FRAGMENT is
        // DENUNCIAS, the same extra that listaPeloExtraVaziaERegraDeUmMes uses to open the list.
        assertEquals("https://firebasestorage.googleapis.com/v0/b/app-bucket.example/o/DENUNCIAS%2FFARMACIAS%2F"
                + "denuncia_farmacia.png?alt=media&token=YOUR_DOWNLOAD_TOKEN",
                p.getAsJsonObject("notification").get("image").getAsString());
        assertEquals("DENUNCIAS", p.getAsJsonObject("data").get("FRAGMENT").getAsString());
        navegar(R.id.nav_denuncias);
        RecyclerView rv = fragmento("ListaRemedioDenunciaFragment").getView().findViewById(R.id.recycler_view);
        medir(rv);
        assertEquals("Farma Lua", texto(rv.getChildAt(0), R.id.nome_farmacia));
    }

    @Test
    public void localizacaoNegadaNaoLeLocalNemPedeDeNovo() {
        // Location starts denied; the device knows its last fix.
        abrirApp();
        LocationManager gps = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // The device knows the last fix -15.5, but negarLocalizacao checks that neither screen
        // moved its map to it.
        shadowOf(gps).setLastKnownLocation(LocationManager.GPS_PROVIDER, posicao(-15.5));
        activity.getResultCodBarListener().leituraCodBar(new Result(EAN, null, null, BarcodeFormat.EAN_13));
        fragmento("RemedioFragment").getView().findViewById(R.id.denunciar_fab).performClick();
        Fragment cadastro = fragmento("CadastroDenunciaFragment");
        negarLocalizacao(cadastro);
        cadastro.getView().findViewById(R.id.add_local_fab).performClick();
        Fragment tela = fragmento("MapaFarmaciaFragment");
        negarLocalizacao(tela);

        // Granted at the updates' prompt: a fix that comes before the map is shown once it is ready,
        // and a place can be picked while the form's map still waits for the permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCALIZACAO);
        int[] concedidas = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        // Request code 2 is the location updates' prompt. Granting it and then delivering the fix
        // -16.5 before the map's own permission result must still centre the map on -16.5 once the
        // map is ready.
        tela.onRequestPermissionsResult(2, LOCALIZACAO, concedidas);
        shadowOf(gps).simulateLocation(posicao(-16.5));
        ocioso();
        tela.onRequestPermissionsResult(MapaFarmaciaFragment.CODIGO_PERMISSAO_MAPA, LOCALIZACAO, concedidas);
        assertEquals(-16.5, mapa(tela).getCameraPosition().target.latitude, 0);
        assertTrue(mapa(tela).performClick(new LatLng(-16.5, -47.5)));
    }

    @Test
    public void mascaraMonetariaCentavosEApagarAteVazio() {
        // Each appended digit shifts the cents left, so 123456 reads R$1.234,56, with a dot for
        // thousands.
        EditText campo = new EditText(RuntimeEnvironment.getApplication());
        campo.addTextChangedListener(new MaskMonetaria(campo));
        for (char c : "123456".toCharArray()) {
            campo.getText().append(c);
        }
        assertEquals("R$1.234,56", campo.getText().toString());
        // Deleting the last character drops the last digit: 12345 gives R$123,45, and so on down
        // to 1, which gives R$0,01. Deleting one more empties the field instead of showing R$0,00.
        String[] esperado = {"R$123,45", "R$12,34", "R$1,23", "R$0,12", "R$0,01", ""};
        for (String e : esperado) {
            Editable t = campo.getText();
            t.delete(t.length() - 1, t.length());
            assertEquals(e, campo.getText().toString());
        }
    }

    @Test
    public void listaDenunciasDoMenu() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCALIZACAO);
        Calendar hoje = Calendar.getInstance();
        Calendar antiga = Calendar.getInstance();
        // Two reports are seeded, one today and one two months old. Only today's should be listed,
        // by the one-month rule.
        antiga.add(Calendar.MONTH, -2);
        gravar("Drogaria Sol", 35.9, -15.5, hoje);
        gravar("Farmácia Velha", 40.0, -16.5, antiga);
        abrirApp();
        navegar(R.id.nav_denuncias);
        Fragment lista = fragmento("ListaRemedioDenunciaFragment");
        RecyclerView rv = lista.getView().findViewById(R.id.recycler_view);
        medir(rv);
        assertEquals(1, rv.getChildCount());
        View card = rv.getChildAt(0);
        assertEquals("AMOXICILINA", texto(card, R.id.nome_produto));
        assertEquals("Drogaria Sol", texto(card, R.id.nome_farmacia));
        assertEquals("R$ 35,90", texto(card, R.id.valor_remedio));
        SimpleDateFormat f = new SimpleDateFormat("dd 'de' MMMM 'de' yyyy", new Locale("pt", "BR"));
        // The card shows the report date as a long pt-BR date, and the expiry one month after it.
        assertEquals(f.format(hoje.getTime()), texto(card, R.id.label_data_denuncia));
        hoje.add(Calendar.MONTH, 1);
        assertEquals("Denúncia expira em " + f.format(hoje.getTime()), texto(card, R.id.data_fim_denuncia));

        // A report written while the list is open shows up after the next layout, without
        // reopening the screen, so the list follows the node live.
        gravar("Farma Nova", 12.0, -20.5, Calendar.getInstance());
        medir(rv);
        assertEquals(2, rv.getChildCount());

        // The card's map button centres the map and its marker on the report's place. Taps there
        // return false, so this map, unlike the form's, picks nothing.
        card.findViewById(R.id.btn_mapa).performClick();
        GoogleMap mapa = mapa(fragmento("MapaFarmaciaFragment"));
        LatLng local = new LatLng(-15.5, -47.5);
        assertEquals(local, mapa.getMarkers().get(0).getPosition());
        assertEquals(local, mapa.getCameraPosition().target);
        assertFalse(mapa.performClick(new LatLng(1.5, 1.5)));
        activity.getSupportFragmentManager().popBackStack();
        fragmento("ListaRemedioDenunciaFragment");

        // Tapping the card opens that product's detail screen, with its minimum PMC.
        rv.getChildAt(0).performClick();
        View detalhe = fragmento("RemedioFragment").getView();
        assertEquals("AMOXICILINA", texto(detalhe, R.id.nome_produto));
        assertEquals("R$ 24,41", texto(detalhe, R.id.pmc_minimo));
    }

    @Test
    public void cartaoRecicladoSemFotoMostraOPadrao() {
        // One report has a photo and eight don't. Scrolling to the end makes the list reuse card
        // views. Every card then on screen must show the gallery icon, not a bitmap left over from
        // an earlier binding.
        gravar("Com foto", 10.0, -15.5, Calendar.getInstance()).child("fotoFarmacia64").setValue(
                Util.BitmapToBase64(Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888), Bitmap.CompressFormat.PNG, 100));
        for (int i = 0; i < 8; i++) {
            gravar("Sem foto", 10.0, -15.5, Calendar.getInstance());
        }
        abrirApp();
        navegar(R.id.nav_denuncias);
        RecyclerView rv = fragmento("ListaRemedioDenunciaFragment").getView().findViewById(R.id.recycler_view);
        medir(rv);
        rv.scrollBy(0, 100000);
        medir(rv);
        for (int i = 0; i < rv.getChildCount(); i++) {
            ImageView foto = rv.getChildAt(i).findViewById(R.id.foto_farmacia);
            assertEquals(android.R.drawable.ic_menu_gallery, shadowOf(foto.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void listaPeloExtraVaziaERegraDeUmMes() {
        // The FRAGMENT extra opens the reports list directly. With no reports, the empty layout is
        // visible.
        abrirApp(new Intent().putExtra("FRAGMENT", "DENUNCIAS"));
        Fragment lista = fragmento("ListaRemedioDenunciaFragment");
        assertEquals(View.VISIBLE, lista.getView().findViewById(R.id.layout_lista_vazia).getVisibility());

        // Each pair is {days ago, expected count}: a report from 25 days ago is kept, and one from
        // 35 days ago is dropped. setValue(null) clears the node before each round.
        int[][] diasAtras = {{25, 1}, {35, 0}};
        for (int[] caso : diasAtras) {
            FireBaseUtil.getInstance().getDenunciaFarmacias().setValue(null);
            Calendar data = Calendar.getInstance();
            data.add(Calendar.DAY_OF_MONTH, -caso[0]);
            gravar("X", 1.0, 1.5, data);
            final DataSnapshot[] s = new DataSnapshot[1];
            FireBaseUtil.getInstance().getDenunciaFarmacias().addValueEventListener(new Ouvinte() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    s[0] = snapshot;
                }
            });
            // The snapshot was captured during addValueEventListener, and createListaComRegra
            // applies the one-month filter to it.
            assertEquals(caso[0] + " dias", caso[1], RemedioDenuncia.createListaComRegra(s[0]).size());
        }
    }

    /**
     * Location is granted before the app opens, so the form's map can start. The code is delivered
     * through the activity's listener, so no camera is needed.
     */
    private View abrirFormulario(boolean passarPelaLista) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCALIZACAO);
        abrirApp();
        if (passarPelaLista) {
            navegar(R.id.nav_denuncias);
            fragmento("ListaRemedioDenunciaFragment");
            navegar(R.id.nav_inicio);
            fragmento("MainTabFragment");
        }
        // The optional detour visits the list and returns home before scanning, so its listener
        // stays registered while the report is made.
        activity.getResultCodBarListener().leituraCodBar(new Result(EAN, null, null, BarcodeFormat.EAN_13));
        fragmento("RemedioFragment").getView().findViewById(R.id.denunciar_fab).performClick();
        return fragmento("CadastroDenunciaFragment").getView();
    }

    /** The user denies the location updates' prompt: the screen has read no location and asks no more. */
    private void negarLocalizacao(Fragment tela) {
        // A null camera position shows the map has not moved to any fix yet.
        assertNull(mapa(tela).getCameraPosition());
        ShadowActivity.PermissionsRequest pedido = shadowOf(activity).getLastRequestedPermission();
        int[] negadas = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        tela.onRequestPermissionsResult(2, LOCALIZACAO, negadas);
        // The request is the same object as before the denial, so denying didn't trigger a new
        // prompt.
        assertSame(pedido, shadowOf(activity).getLastRequestedPermission());
    }

    private static Location posicao(double latitude) {
        // Longitude is fixed at -47.5 to match the reports and taps used in these tests. Only
        // latitude tells the fixes apart.
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(latitude);
        l.setLongitude(-47.5);
        return l;
    }

    private static GoogleMap mapa(Fragment tela) {
        // The screen's map lives in a child SupportMapFragment with the id map.
        return ((SupportMapFragment) tela.getChildFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    /** A report as the app writes it, dated on the given day. */
    private static DatabaseReference gravar(String farmacia, double valor, double lat, Calendar data) {
        RemedioDenuncia d = new RemedioDenuncia();
        d.setNomeRemedio("AMOXICILINA");
        d.setCodigoBarra(EAN);
        d.setNomeFarmacia(farmacia);
        d.setValorCobrado(valor);
        d.setLatFarmacia(lat);
        d.setLngFarmacia(-47.5);
        d.setAnoDenuncia(data.get(Calendar.YEAR));
        d.setMesDenuncia(data.get(Calendar.MONTH));
        d.setDiaDenuncia(data.get(Calendar.DAY_OF_MONTH));
        // push() creates a new child key. Returning its reference lets a caller add fields
        // afterwards, as the photo test does.
        DatabaseReference ref = FireBaseUtil.getInstance().getDenunciaFarmacias().push();
        ref.setValue(d);
        return ref;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> ler() {
        final Object[] valor = new Object[1];
        FireBaseUtil.getInstance().getDenunciaFarmacias().addValueEventListener(new Ouvinte() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                valor[0] = snapshot.getValue();
            }
        });
        return (Map<String, Object>) valor[0];
    }

    private static JsonObject ultimoPush(final int antes) {
        esperar(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return push.getMensagens().size() > antes;
            }
        });
        List<JsonObject> m = push.getMensagens();
        return m.get(m.size() - 1);
    }

    /**
     * Lets the anonymous listeners above override only onDataChange.
     */
    private abstract static class Ouvinte implements ValueEventListener {
        @Override
        public void onCancelled(DatabaseError erro) {
        }
    }
}
