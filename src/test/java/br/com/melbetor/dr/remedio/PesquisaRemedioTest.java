package br.com.melbetor.dr.remedio;

import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.google.android.gms.ads.NativeExpressAdView;

import org.junit.Test;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import br.com.melbetor.dr.remedio.activity.dto.RemedioDTO;
import br.com.melbetor.dr.remedio.activity.fragment.ListaRemedioFragment;
import br.com.melbetor.dr.remedio.activity.fragment.RemedioFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 3: search by name. */
public class PesquisaRemedioTest extends AppTestBase {

    private ListaRemedioFragment pesquisa;
    private View tela;
    private RecyclerView lista;

    private void abrirPesquisa() {
        abrirApp();
        navegar(R.id.nav_pesquisar);
        pesquisa = fragmento(ListaRemedioFragment.TAG);
        tela = pesquisa.getView();
        lista = (RecyclerView) tela.findViewById(R.id.recycler_view);
    }

    /**
     * Waits for the list's next answer (each answer sets a new adapter; with no adapter before,
     * for the first page), then lays it out.
     */
    private void aguardarLista(final RecyclerView.Adapter anterior) {
        esperar(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return anterior == null ? lista.getAdapter().getItemCount() > 0 : lista.getAdapter() != anterior;
            }
        });
        medir(tela);
    }

    private String produto(int posicao) {
        return texto(lista.findViewHolderForAdapterPosition(posicao).itemView, R.id.nome_produto);
    }

    @Test
    public void pesquisaDigitaToca() throws Exception {
        abrirPesquisa();
        aguardarLista(null);
        // First page: 50 medicines, an ad at every third position except 0.
        List<Object> itens = pesquisa.getListaremedios();
        int remedios = 0;
        for (int i = 0; i < itens.size(); i++) {
            assertEquals(i % 3 == 0 && i != 0, itens.get(i) instanceof NativeExpressAdView);
            remedios += itens.get(i) instanceof RemedioDTO.RemedioRetornoDTO ? 1 : 0;
        }
        assertEquals(50, remedios);
        assertEquals("DIPIRONA SODICA", produto(0));
        assertTrue(((ViewGroup) lista.findViewHolderForAdapterPosition(3).itemView).getChildAt(0)
                instanceof NativeExpressAdView);

        // Typing: nothing below 3 characters, then a search.
        FloatingSearchView busca = (FloatingSearchView) tela.findViewById(R.id.floating_search_view);
        busca.setSearchFocused(true);
        RecyclerView.Adapter antes = lista.getAdapter();
        busca.setSearchText("AM");
        Thread.sleep(500);
        ocioso();
        assertTrue(lista.getAdapter() == antes);
        busca.setSearchText("AMOXICILINA");
        aguardarLista(antes);
        assertEquals(3, lista.getAdapter().getItemCount());
        assertEquals("AMOXICILINA", produto(0));

        lista.findViewHolderForAdapterPosition(1).itemView.performClick();
        RemedioFragment detalhe = fragmento(RemedioFragment.TAG);
        assertEquals("7898581420859", detalhe.getRemedio().getCodBarraEan());
        assertEquals("50 MG/ML PO SUS OR CT FR VD AMB X 150 ML", texto(detalhe.getView(), R.id.descricao));

        // Back on the list, a search typed and left at once answers when the list is gone.
        activity.onBackPressed();
        busca.setSearchFocused(true);
        busca.setSearchText("DIPIRONA");
        activity.onBackPressed();
        Thread.sleep(500);
        ocioso();
        fragmento("MainTabFragment");
    }

    @Test
    public void pesquisaEnviadaVaziaEProximaPagina() {
        abrirPesquisa();
        aguardarLista(null);
        // Scrolling near the end loads page 1 (items 50-99) after page 0.
        List<RemedioDTO.RemedioRetornoDTO> remedios = rolarAteOFim();
        assertEquals(100, remedios.size());
        assertEquals("5 MG COM CT BL AL PLAS INC X 20", remedios.get(50).getApresentacao());
        assertEquals("400 MG + 80 MG COM CT BL AL PLAS INC X 20", remedios.get(99).getApresentacao());

        // Turned (the activity puts its home on top again), back shows the list kept, paging on:
        // page 2 holds the last 19.
        activity = controller.recreate().get();
        activity.onBackPressed();
        pesquisa = fragmento(ListaRemedioFragment.TAG);
        tela = pesquisa.getView();
        lista = (RecyclerView) tela.findViewById(R.id.recycler_view);
        assertEquals(119, rolarAteOFim().size());

        // A new search pages from its own page 1: 116 names hold an "A", so two full pages.
        enviar("A");
        remedios = rolarAteOFim();
        assertEquals(100, remedios.size());
        assertTrue(remedios.get(99).getProduto().contains("A"));

        // Submit "XYZ": nothing matches, so the empty layout replaces the list.
        enviar("XYZ");
        assertEquals(View.VISIBLE, tela.findViewById(R.id.layout_lista_vazia).getVisibility());
        assertEquals(View.INVISIBLE, lista.getVisibility());
    }

    /** Scrolls to the end, waits for the next page and gives the medicines listed, ads in their places. */
    private List<RemedioDTO.RemedioRetornoDTO> rolarAteOFim() {
        RecyclerView.Adapter antes = lista.getAdapter();
        lista.scrollToPosition(lista.getAdapter().getItemCount() - 1);
        medir(tela);
        lista.scrollBy(0, 10);
        aguardarLista(antes);
        List<RemedioDTO.RemedioRetornoDTO> remedios = new ArrayList<>();
        for (int i = 0; i < pesquisa.getListaremedios().size(); i++) {
            Object item = pesquisa.getListaremedios().get(i);
            assertEquals("posição " + i, i % 3 == 0 && i != 0, item instanceof NativeExpressAdView);
            if (item instanceof RemedioDTO.RemedioRetornoDTO) {
                remedios.add((RemedioDTO.RemedioRetornoDTO) item);
            }
        }
        return remedios;
    }

    /** Submits the search text with the keyboard's enter and waits for its first page. */
    private void enviar(String texto) {
        FloatingSearchView busca = (FloatingSearchView) tela.findViewById(R.id.floating_search_view);
        busca.setSearchText(texto);
        RecyclerView.Adapter antes = lista.getAdapter();
        busca.findViewById(com.arlib.floatingsearchview.R.id.search_bar_text)
                .dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        aguardarLista(antes);
    }

    /**
     * Points the app at a loopback server that answers every request with the given bytes. Not a
     * closed port: OkHttp 2.5 then falls back to a direct connection, which would look the real
     * host up.
     */
    private static ServerSocket servidor(final String resposta) throws Exception {
        final ServerSocket servidor = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        Thread atendente = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        Socket s = servidor.accept();
                        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                        String linha;
                        while ((linha = in.readLine()) != null && !linha.isEmpty()) {
                        }
                        s.getOutputStream().write(resposta.getBytes("UTF-8"));
                        s.close();
                    }
                } catch (IOException fechado) {
                }
            }
        });
        atendente.setDaemon(true);
        atendente.start();
        apontarServicoPreco(servidor.getLocalPort());
        return servidor;
    }

    @Test
    public void erroDoServidorESemConexao() throws Exception {
        ServerSocket servidor = servidor("HTTP/1.1 500 Erro\r\nContent-Length: 0\r\nConnection: close\r\n\r\n");
        try {
            abrirPesquisa();
            dialogo("Não foi possivel conectar ao servidor");
        } finally {
            servidor.close();
        }
        // An answer that is not HTTP fails the call as no connection does.
        servidor = servidor("sem http\r\n\r\n");
        try {
            abrirPesquisa();
            dialogo("Sem conexão de dados");
        } finally {
            servidor.close();
        }
    }
}
