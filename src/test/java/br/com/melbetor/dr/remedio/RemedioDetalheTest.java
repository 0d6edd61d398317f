/*
 * Robolectric tests of the medicine detail screen: each test goes from the home search card to the
 * list with pesquisar, taps a row with abrirDetalhe, then checks texts, visibility, dialogs or the
 * URL handed to the WebView of PesquisaValoresOnlineFragment. pesquisar stores the list screen in
 * telaLista and abrirDetalhe reads it, so pesquisar must run first. The leaflet test writes its
 * own record to Firebase before searching and later changes it. The currency test calls Util
 * directly, with no screen.
 */
package br.com.melbetor.dr.remedio;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.github.clans.fab.FloatingActionMenu;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import br.com.melbetor.dr.remedio.activity.fragment.ListaRemedioFragment;
import br.com.melbetor.dr.remedio.activity.fragment.PesquisaValoresOnlineFragment;
import br.com.melbetor.dr.remedio.activity.fragment.RemedioFragment;
import br.com.melbetor.dr.remedio.activity.util.FireBaseUtil;
import br.com.melbetor.dr.remedio.activity.util.Util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 5 (detail), 6 (leaflets), 7 (prices online) and the rules they rest on. */
public class RemedioDetalheTest extends AppTestBase {

    /**
     * Expected leaflet URLs append the two ids of a leaflet field, for example "111;222" gives
     * this prefix + "111&pIdAnexo=222".
     */
    private static final String ANVISA = "http://www.anvisa.gov.br/datavisa/fila_bula/frmVisualizarBula.asp?pNuTransacao=";

    /**
     * Null until pesquisar runs.
     */
    private View telaLista;

    /** From the home search card, types the name and waits for its results. */
    private RecyclerView pesquisar(String nome) {
        abrirApp();
        activity.findViewById(R.id.card_view_pesquisa).performClick();
        telaLista = fragmento(ListaRemedioFragment.TAG).getView();
        final RecyclerView lista = (RecyclerView) telaLista.findViewById(R.id.recycler_view);
        // The list is first allowed to fill, so the adapter taken below is the populated one and
        // the later change can be told apart.
        esperar(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return lista.getAdapter().getItemCount() > 0;
            }
        });
        FloatingSearchView busca = (FloatingSearchView) telaLista.findViewById(R.id.floating_search_view);
        busca.setSearchFocused(true);
        final RecyclerView.Adapter antes = lista.getAdapter();
        busca.setSearchText(nome);
        // This wait is met only when the search installs a different adapter object; results
        // updated inside the same adapter would never satisfy it.
        esperar(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return lista.getAdapter() != antes;
            }
        });
        return lista;
    }

    /** Taps the row and returns the detail screen's view. */
    private View abrirDetalhe(RecyclerView lista, int linha) {
        // findViewHolderForAdapterPosition gives null for rows not laid out, so the list screen is
        // measured first; a row off screen would still throw NullPointerException here.
        medir(telaLista);
        lista.findViewHolderForAdapterPosition(linha).itemView.performClick();
        return fragmento(RemedioFragment.TAG).getView();
    }

    private String urlCarregada() {
        PesquisaValoresOnlineFragment pagina = fragmento(PesquisaValoresOnlineFragment.TAG);
        // Robolectric's shadow reports the last URL given to the WebView without fetching it.
        return shadowOf((WebView) pagina.getView().findViewById(R.id.web_view)).getLastLoadedUrl();
    }

    @Test
    public void detalheComPrecosEInformacoes() {
        View tela = abrirDetalhe(pesquisar("AMOXICILINA"), 0);
        assertEquals("AMOXICILINA", texto(tela, R.id.nome_produto));
        assertEquals("AMOXICILINA TRI-HIDRATADA", texto(tela, R.id.principio_ativo));
        assertEquals("PENICILINAS ORAIS DE AMPLO ESPECTRO", texto(tela, R.id.classe));
        assertEquals("NOVA QUIMICA FARMACEUTICA S/A", texto(tela, R.id.laboratorio));
        // Prices use the "R$ " prefix and a decimal comma.
        assertEquals("R$ 17,63", texto(tela, R.id.pf_minimo));
        assertEquals("R$ 21,16", texto(tela, R.id.pf_maximo));
        assertEquals("R$ 24,41", texto(tela, R.id.pmc_minimo));
        assertEquals("R$ 29,29", texto(tela, R.id.pmc_maximo));
        assertEquals(View.VISIBLE, tela.findViewById(R.id.layout_precos).getVisibility());
        assertEquals(View.GONE, tela.findViewById(R.id.layout_preco_livre).getVisibility());
        ((FloatingActionMenu) tela.findViewById(R.id.floatActionMenu)).open(false);
        // The menu was opened without animation, and the idle run lets its buttons show before the
        // report button is checked.
        ocioso();
        assertEquals(View.VISIBLE, tela.findViewById(R.id.denunciar_fab).getVisibility());

        tela.findViewById(R.id.img_info_pf).performClick();
        dialogo(activity.getString(R.string.info_preco_pf));
        tela.findViewById(R.id.img_info_pmc).performClick();
        dialogo(activity.getString(R.string.info_preco_pmc));
    }

    @Test
    public void precoLivreEscondeTabelaEDenuncia() {
        View tela = abrirDetalhe(pesquisar("XAROPE DE GUACO"), 0);
        assertEquals("XAROPE DE GUACO", texto(tela, R.id.nome_produto));
        // A free-price product is the reverse of the case above: table and report button hidden,
        // free-price note shown.
        assertEquals(View.GONE, tela.findViewById(R.id.layout_precos).getVisibility());
        assertEquals(View.GONE, tela.findViewById(R.id.denunciar_fab).getVisibility());
        assertEquals(View.VISIBLE, tela.findViewById(R.id.layout_preco_livre).getVisibility());
    }

    @Test
    public void bulasPacienteProfissionalENaoEncontrada() {
        // Each of "paciente" and "profissional" holds two ids separated by ';', which become the
        // two URL parameters checked below.
        Map<String, Object> bula = new HashMap<>();
        bula.put("Data", "01/02/2016");
        bula.put("Empresa", "NOVA QUIMICA FARMACEUTICA S/A");
        bula.put("Expediente", "123");
        bula.put("Medicamento", "AMOXICILINA");
        bula.put("paciente", "111;222");
        bula.put("profissional", "333;444");
        // push() adds a child under a generated key; the reference is kept so the test can change
        // this record at the end.
        DatabaseReference bulaRef = FireBaseUtil.getInstance().getRemediosBula().push();
        bulaRef.setValue(bula);

        RecyclerView lista = pesquisar("AMOXICILINA");
        // "AMOXICILINA + CLAVULANATO DE POTASSIO" has no leaflet.
        View tela = abrirDetalhe(lista, 2);
        tela.findViewById(R.id.img_bula_paciente).performClick();
        ocioso();
        // The whole window is searched, since the message is not inside the detail view.
        assertNotNull(comTexto(activity.getWindow().getDecorView(), "Não foi possivel encontrar a bula."));

        // Back returns to the list, and abrirDetalhe reuses the same RecyclerView and telaLista.
        activity.onBackPressed();
        ocioso();
        tela = abrirDetalhe(lista, 0);
        tela.findViewById(R.id.img_bula_paciente).performClick();
        assertEquals(ANVISA + "111&pIdAnexo=222", urlCarregada());
        activity.onBackPressed();
        ocioso();
        tela.findViewById(R.id.img_bula_profissional).performClick();
        assertEquals(ANVISA + "333&pIdAnexo=444", urlCarregada());

        // The detail left, a change to the leaflet or to the connection opens and says nothing.
        activity.onBackPressed();
        // The first back closes the leaflet page, this one leaves the detail.
        activity.onBackPressed();
        ocioso();
        bulaRef.child("paciente").setValue("555;666");
        // The connection state is driven by writing to the .info/connected path.
        FirebaseDatabase.getInstance().getReference(".info/connected").setValue(false);
        ocioso();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(PesquisaValoresOnlineFragment.TAG));
        assertNull(comTexto(activity.getWindow().getDecorView(), "Sem conexão de dados"));
    }

    @Test
    public void pesquisaPrecosOnline() {
        View tela = abrirDetalhe(pesquisar("XAROPE DE GUACO"), 0);
        tela.findViewById(R.id.card_view_pesquisar_remedio_online).performClick();
        // The product name is URL-encoded with %20 for spaces in a shopping search query.
        assertEquals("https://www.google.com/search?tbm=shop&q=XAROPE%20DE%20GUACO", urlCarregada());
    }

    /**
     * Depth-first: a view is checked before its children, and the first TextView whose whole text
     * equals texto exactly is returned; null when none matches.
     */
    private static TextView comTexto(View view, String texto) {
        if (view instanceof TextView && texto.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView achado = comTexto(((ViewGroup) view).getChildAt(i), texto);
                if (achado != null) {
                    return achado;
                }
            }
        }
        return null;
    }

    /** Currency rules of the report form (job 12); the detail above shows the form with a dot. */
    @Test
    public void regrasDeMoeda() {
        // Digits are read as cents: "12345" gives 123,45, "123456" gains a thousands dot as
        // 1.234,56, "5" is padded to 0,05, and null or blank gives 0,00; converteMoeda reads the
        // dotted form back as 1234.56.
        assertEquals("123,45", Util.formataMoeda("12345"));
        assertEquals("1.234,56", Util.formataMoeda("123456"));
        assertEquals("0,05", Util.formataMoeda("5"));
        assertEquals("0,00", Util.formataMoeda(null));
        assertEquals("0,00", Util.formataMoeda("  "));
        assertEquals(1234.56, Util.converteMoeda("1.234,56"), 0.0001);
    }
}
