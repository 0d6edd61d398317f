/*
 * Drives the favourites flow inside the app under test. It opens the favourites list from the
 * drawer and scans a barcode through the activity's barcode listener to reach a detail screen. It
 * adds that medicine twice, then checks both the stored Realm rows and the list rows. The list
 * fragment instance is reused across drawer visits, so its recycler is measured again after each
 * reload. A favourite written straight into Realm then checks the message shown for a barcode the
 * lookup no longer finds.
 */
package br.com.melbetor.dr.remedio;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;

import java.util.List;

import br.com.melbetor.dr.remedio.activity.domain.RemedioUtilizado;
import br.com.melbetor.dr.remedio.activity.fragment.ListaRemedioFavoritoFragment;
import br.com.melbetor.dr.remedio.activity.fragment.RemedioFragment;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import io.realm.Realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

/** Job 8: favourites. */
public class FavoritosTest extends AppTestBase {

    @Test
    public void adicionaUmaVezListaEAbreODetalhe() {
        abrirApp();
        ListaRemedioFavoritoFragment lista = abrirFavoritos();
        // Before anything is added the empty layout is visible; after the add the same view must
        // turn GONE.
        assertEquals(View.VISIBLE, lista.getView().findViewById(R.id.layout_lista_vazia).getVisibility());

        // Handing a Result straight to the listener skips the camera; the EAN_13 format matches
        // the 13-digit text.
        activity.getResultCodBarListener().leituraCodBar(new Result("7897740513135", null, null, BarcodeFormat.EAN_13));
        RemedioFragment detalhe = fragmento("RemedioFragment");
        View adicionar = detalhe.getView().findViewById(R.id.add_favoritos_fab);
        adicionar.performClick();
        dialogo("Remédio adicionado na sua lista de favoritos com sucesso").dismiss();
        // A second click on the same detail screen must not add a second row: the dialog text
        // changes and the query below finds exactly one favourite.
        adicionar.performClick();
        dialogo("Esse remédio já faz parte da sua lista de favoritos");
        // Reads the default Realm directly, independent of the UI, so a duplicate insert would
        // show up as size 2.
        List<RemedioUtilizado> favoritos = Realm.getDefaultInstance().where(RemedioUtilizado.class)
                .equalTo("isFavorito", true).findAll();
        assertEquals(1, favoritos.size());
        assertEquals("7897740513135", favoritos.get(0).getCodigoBarra());

        // The drawer returns to the list already open, which reloads when shown again.
        assertSame(lista, abrirFavoritos());
        assertEquals(View.GONE, lista.getView().findViewById(R.id.layout_lista_vazia).getVisibility());
        RecyclerView recycler = lista.getView().findViewById(R.id.recycler_view);
        // A RecyclerView creates child views only once it is laid out, so it is measured before
        // its children are counted.
        medir(recycler);
        assertEquals(1, recycler.getChildCount());
        View item = recycler.getChildAt(0);
        assertEquals("AMOXICILINA", texto(item, R.id.nome_produto));
        assertEquals("500 MG CAP GEL DURA CT BL AL PLAS INC X 21", texto(item, R.id.descricao));

        item.performClick();
        RemedioFragment aberto = fragmento("RemedioFragment");
        // Tapping the row opens a new detail fragment, not the one reached by the scan.
        assertNotSame(detalhe, aberto);
        assertEquals("AMOXICILINA", texto(aberto.getView(), R.id.nome_produto));
        assertEquals("R$ 29,29", texto(aberto.getView(), R.id.pmc_maximo));

        // A favourite whose barcode the server no longer knows says so.
        RemedioUtilizado antigo = new RemedioUtilizado();
        antigo.setNome("RETIRADO");
        antigo.setCodigoBarra("7890000000000");
        antigo.setFavorito(true);
        // Realm writes must sit inside a transaction; copyToRealm stores a managed copy of the
        // unmanaged object.
        Realm.getDefaultInstance().beginTransaction();
        Realm.getDefaultInstance().copyToRealm(antigo);
        Realm.getDefaultInstance().commitTransaction();
        // Reopening the list reloads it from Realm, and the test expects the inserted row as the
        // second child, index 1.
        abrirFavoritos();
        medir(recycler);
        recycler.getChildAt(1).performClick();
        dialogo("Remédio não encontrado");
    }

    /**
     * Selects the drawer's favourites entry and returns the fragment tagged
     * ListaRemedioFavoritoFragment.TAG; a second call while it is shown yields the same instance.
     */
    private ListaRemedioFavoritoFragment abrirFavoritos() {
        navegar(R.id.nav_favoritos);
        return fragmento(ListaRemedioFavoritoFragment.TAG);
    }
}
