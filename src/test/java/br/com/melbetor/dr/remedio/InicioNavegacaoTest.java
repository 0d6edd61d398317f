/*
 * Exercises the main activity's navigation: splash to launcher, each drawer entry, the back button
 * and the home tab's cards. Each test starts the app and then identifies screens by fragment tag
 * in the support fragment manager. The pager's tab fragments are found through the tag built in
 * aba. Pending looper work is drained before each assertion. After navigating, the drawer is drawn
 * frame by frame through desenharAteParar until it reports closed.
 */
package br.com.melbetor.dr.remedio;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.Callable;

import br.com.melbetor.dr.remedio.activity.SplashActivity;
import br.com.melbetor.dr.remedio.activity.dto.RemedioDTO;
import br.com.melbetor.dr.remedio.activity.fragment.InicioFragment;
import br.com.melbetor.dr.remedio.activity.fragment.ListaRemedioFragment;
import br.com.melbetor.dr.remedio.activity.fragment.ListaRemedioUtilizadoFragment;
import br.com.melbetor.dr.remedio.activity.fragment.ScannerCodBarFragment;
import com.google.android.gms.ads.NativeExpressAdView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1, 2 and 14: the start, the drawer and back, and the home cards. */
public class InicioNavegacaoTest extends AppTestBase {

    @Test
    public void iniciaPeloLauncherNaTelaInicialComDuasAbas() throws Exception {
        // The splash's logo fades in: transparent once created, opaque once its animation has run.
        final ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).create();
        View logo = splash.get().findViewById(R.id.logo_guia_mede);
        // Right after create the logo's alpha must be exactly 0; the zero delta allows no
        // tolerance.
        assertEquals(0f, logo.getAlpha(), 0f);
        splash.start().resume().visible();
        ocioso();
        assertEquals(1f, logo.getAlpha(), 0f);
        // Its timer starts the next activity; let it run out before the launcher's own splash.
        esperar(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A non-null next started activity means the splash timer has fired and launched
                // its successor.
                return shadowOf(splash.get()).getNextStartedActivity() != null;
            }
        });

        iniciarPeloLauncher();
        assertEquals("Dr. Remédio", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        // MainTabFragment holds the view pager and tabs; the pages themselves are looked up
        // through aba.
        View home = fragmento("MainTabFragment").getView();
        assertEquals(0, ((ViewPager) home.findViewById(R.id.viewpager)).getCurrentItem());
        TabLayout abas = home.findViewById(R.id.tabs);
        assertEquals(2, abas.getTabCount());
        assertEquals("Início", abas.getTabAt(0).getText().toString());
        assertEquals("Meus Remédios", abas.getTabAt(1).getText().toString());
        // Both pages count as visible, since the pager keeps the neighbouring page attached, not
        // only the current one.
        assertTrue(aba(0) instanceof InicioFragment && aba(0).isVisible());
        assertTrue(aba(1) instanceof ListaRemedioUtilizadoFragment && aba(1).isVisible());
    }

    @Test
    public void gavetaAbreOuVoltaACadaTela() {
        abrirApp();
        Fragment home = fragmento("MainTabFragment");
        DrawerLayout gaveta = activity.findViewById(R.id.drawer_layout);
        gaveta.openDrawer(GravityCompat.START, false);
        // itens and telas are parallel arrays: drawer entry i must bring the fragment tagged
        // telas[i] to the top.
        int[] itens = {R.id.nav_informacao, R.id.nav_favoritos, R.id.nav_denuncias, R.id.nav_pesquisar, R.id.nav_codigo_barras};
        String[] telas = {"InformacoesFragment", "ListaRemedioFavoritoFragment", "ListaRemedioDenunciaFragment",
                "ListaRemedioFragment", "ScannerCodBarFragment"};
        for (int i = 0; i < itens.length; i++) {
            navegar(itens[i]);
            fragmento(telas[i]);
            // The tag is passed as the message so a failure names the entry that left home
            // visible.
            assertFalse(telas[i], home.isVisible());
        }
        desenharAteParar(gaveta);
        assertFalse(gaveta.isDrawerOpen(GravityCompat.START));
        // After five screens are stacked, choosing Informações again must return the same instance
        // and remove every screen stacked after it. So reselecting an entry already on the stack
        // pops back to it rather than adding a copy.
        Fragment informacoes = activity.getSupportFragmentManager().findFragmentByTag("InformacoesFragment");
        navegar(R.id.nav_informacao);
        assertSame(informacoes, fragmento("InformacoesFragment"));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("ListaRemedioFavoritoFragment"));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("ScannerCodBarFragment"));

        // Meus Remédios returns to the very same home fragment, clears what was stacked above it
        // and selects pager page 1; Início then selects page 0.
        navegar(R.id.nav_meus_remedios);
        assertSame(home, fragmento("MainTabFragment"));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("InformacoesFragment"));
        ViewPager abas = home.getView().findViewById(R.id.viewpager);
        assertEquals(1, abas.getCurrentItem());
        navegar(R.id.nav_inicio);
        assertEquals(0, abas.getCurrentItem());
        // Navigating through the drawer must never finish the activity.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void gavetaVoltaAoInicioAbertoSobreAsDenuncias() {
        // Opened from a report notification: the reports list, then home, back, and home again.
        abrirApp(new Intent().putExtra("FRAGMENT", "DENUNCIAS"));
        navegar(R.id.nav_inicio);
        activity.onBackPressed();
        ocioso();
        fragmento("ListaRemedioDenunciaFragment");
        navegar(R.id.nav_inicio);
        fragmento("MainTabFragment");
        assertTrue(aba(0).isVisible());
        assertTrue(aba(1).isVisible());
    }

    @Test
    public void voltarFechaGavetaDesempilhaTelaOuSai() {
        abrirApp();
        DrawerLayout gaveta = activity.findViewById(R.id.drawer_layout);
        gaveta.openDrawer(GravityCompat.START, false);
        // Back with the drawer open only closes the drawer; home stays in place.
        activity.onBackPressed();
        desenharAteParar(gaveta);
        assertFalse(gaveta.isDrawerOpen(GravityCompat.START));
        assertTrue(fragmento("MainTabFragment").isVisible());

        // Two screens above the home screen, then one: each back pops the top screen.
        navegar(R.id.nav_informacao);
        navegar(R.id.nav_favoritos);
        // Each pop is looked up only after ocioso, since the back stack pop may still be queued
        // when onBackPressed returns.
        activity.onBackPressed();
        ocioso();
        fragmento("InformacoesFragment");
        activity.onBackPressed();
        ocioso();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("InformacoesFragment"));
        fragmento("MainTabFragment");
        assertFalse(activity.isFinishing());
        // On the home screen back closes the app.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cartoesDoInicioAbremScannerEPesquisaEMostramAnuncio() {
        abrirApp();
        View inicio = aba(0).getView();
        CardView anuncio = inicio.findViewById(R.id.ad_card_view);
        // The ad card must hold exactly one child, the native express ad view.
        assertEquals(1, anuncio.getChildCount());
        assertTrue(anuncio.getChildAt(0) instanceof NativeExpressAdView);

        inicio.findViewById(R.id.card_view_scanner_cod_barra).performClick();
        assertTrue(fragmento("ScannerCodBarFragment") instanceof ScannerCodBarFragment);
        // Back from the scanner returns to home, and the same tab view inicio is reused for the
        // next card.
        activity.onBackPressed();
        ocioso();
        fragmento("MainTabFragment");

        inicio.findViewById(R.id.card_view_pesquisa).performClick();
        final ListaRemedioFragment lista = fragmento("ListaRemedioFragment");
        // The search list fills asynchronously, so the test polls until it is non-empty.
        esperar(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !lista.getListaremedios().isEmpty();
            }
        });
        // The list mixes ad views with medicine DTOs. Only DTOs are counted, so 50 means one full
        // first page whatever the ads in between.
        int remedios = 0;
        for (Object item : lista.getListaremedios()) {
            remedios += item instanceof RemedioDTO.RemedioRetornoDTO ? 1 : 0;
        }
        assertEquals(50, remedios);
        View tela = lista.getView();
        medir(tela);
        assertEquals("DIPIRONA SODICA", texto(tela.findViewById(R.id.recycler_view), R.id.nome_produto));
    }

    /**
     * Builds the tag the support FragmentPagerAdapter gives its pages: for position 1,
     * "android:switcher:" + pager id + ":1".
     */
    private Fragment aba(int posicao) {
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + posicao);
    }

    /** The drawer slides while it is drawn: draws frames until it has settled. */
    private void desenharAteParar(DrawerLayout gaveta) {
        View tela = activity.getWindow().getDecorView();
        // The bitmap only receives the drawn frames; its pixels are never read.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888));
        // Stops as soon as the drawer reports closed, or after 20 rounds of 100 ms, which is 2 s
        // of looper time. A drawer that never closes still ends the loop, and the caller's
        // assertion then fails.
        for (int i = 0; i < 20 && gaveta.isDrawerOpen(GravityCompat.START); i++) {
            // Advancing the main looper's clock lets the slide progress between draws.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            tela.draw(canvas);
        }
    }
}
