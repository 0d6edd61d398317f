/*
 * Lists the medicines marked as favourite in the local Realm store, rebuilt on every onResume.
 * pesquisarRemedios reads every RemedioUtilizado whose isFavorito is true and copies six of its
 * fields into RemedioRetornoDTO rows. It then swaps in a new adapter, or shows the empty layout. A
 * tap on a row asks the remote service for that row's barcode and opens the first match in
 * RemedioFragment, because the local rows hold only the copied fields. The Realm instance and
 * loading dialog are set in onCreateView and used from onResume and clicks, which the fragment
 * lifecycle runs afterwards.
 */
package br.com.melbetor.dr.remedio.activity.fragment;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.melbetor.dr.remedio.R;
import br.com.melbetor.dr.remedio.activity.adapter.RemedioFavoritoAdapter;
import br.com.melbetor.dr.remedio.activity.domain.RemedioUtilizado;
import br.com.melbetor.dr.remedio.activity.dto.RemedioDTO;
import br.com.melbetor.dr.remedio.activity.http.ITCUServices;
import br.com.melbetor.dr.remedio.activity.util.RealmUtil;
import br.com.melbetor.dr.remedio.activity.util.WebServiceUtil;

import cn.pedant.SweetAlert.SweetAlertDialog;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

import retrofit.Call;
import retrofit.Callback;
import retrofit.Response;

/**
 * Fragmento utilizado para listagem de remédios favoritos
 *
 */
public class ListaRemedioFavoritoFragment extends BaseFragment implements RemedioFavoritoAdapter.OnclickRemedioFavoritoListener{

    public static final String TAG = "ListaRemedioFavoritoFragment";

    private RecyclerView remediosRecyclerView;
    private LinearLayoutManager layoutManager;
    private View layoutListaVazia;
    /**
     * Realm handle obtained in onCreateView and read by pesquisarRemedios.
     */
    private Realm realm;

    /**
     * Search text kept across state saves; it starts empty and is passed to pesquisarRemedios on
     * each resume.
     */
    private String produtoPesquisa = "";
    /**
     * Rows shown by the adapter. They are rebuilt from Realm on each resume and read by position
     * in clickRemedio.
     */
    private List<RemedioDTO.RemedioRetornoDTO> listaremedios;
    private SweetAlertDialog loading;

    public ListaRemedioFavoritoFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.lista_remedios_favoritos, viewGroup, false);

        if(savedInstanceState != null) {
            // onSaveInstanceState always writes this key, so a restored bundle returns the saved
            // value.
            produtoPesquisa = savedInstanceState.getString("produtoPesquisa");

            // The list key exists only when a non-null list was saved, hence the check.
            if (savedInstanceState.containsKey("listaremedios")) {
                listaremedios = savedInstanceState.getParcelableArrayList("listaremedios");
            }
        }

        remediosRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(getActivity());
        layoutListaVazia = view.findViewById(R.id.layout_lista_vazia);
        remediosRecyclerView.setLayoutManager(layoutManager);

        // Shows any restored rows until onResume reloads them from Realm.
        RemedioFavoritoAdapter adapter = new RemedioFavoritoAdapter(listaremedios,getContext(), this);
        remediosRecyclerView.setAdapter(adapter);

        //Configura o progress
        loading = new SweetAlertDialog(getContext(), SweetAlertDialog.PROGRESS_TYPE);
        loading.getProgressHelper().setBarColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
        loading.setTitleText("Carregando...");
        loading.setCancelable(false);


        // Must be set before onResume, which calls pesquisarRemedios to query this instance.
        realm = RealmUtil.getRealmInstance();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume means favourites changed on another screen, such as a detail
        // screen, appear when the user comes back.
        pesquisarRemedios(produtoPesquisa, 0, 0, true);
    }

    /**
     * Runs synchronously on the calling thread. It reads all favourites, rebuilds the list, then
     * updates the views and hides the dialog.
     */
    private void pesquisarRemedios(final String produto, Integer pagina,final Integer posicao, boolean isNovaPesquisa) {
        loading.show();

        RealmResults<RemedioUtilizado> listRealm = realm.where(RemedioUtilizado.class).equalTo("isFavorito", true).findAll();

        // Clearing the field makes getListaremedios start a new list. Without this, each resume
        // would append again: two favourites after three resumes would give six rows.
        setListaremedios(null);
        for(RemedioUtilizado ru : listRealm){
            // Each Realm record becomes one row with six copied fields. The barcode among them is
            // what clickRemedio later sends to the service.
            RemedioDTO.RemedioRetornoDTO dto = new RemedioDTO.RemedioRetornoDTO();
            dto.setProduto(ru.getNome());
            dto.setPrincipioAtivo(ru.getPrincipioAtivo());
            dto.setApresentacao(ru.getDescricao());
            dto.setClasseTerapeutica(ru.getClasseTeraupetica());
            dto.setLaboratorio(ru.getLaboratorio());
            dto.setCodBarraEan(ru.getCodigoBarra());
            getListaremedios().add(dto);
        }

        // onResume runs on the UI thread, so runOnUiThread executes the block right away.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getListaremedios().isEmpty()) {
                    layoutListaVazia.setVisibility(View.VISIBLE);
                    remediosRecyclerView.setVisibility(View.GONE);
                } else {
                    layoutListaVazia.setVisibility(View.GONE);
                    remediosRecyclerView.setVisibility(View.VISIBLE);

                    // A new adapter on the new list keeps its positions matching listaremedios.
                    RemedioFavoritoAdapter adapter = new RemedioFavoritoAdapter(getListaremedios(),getContext(), ListaRemedioFavoritoFragment.this);
                    remediosRecyclerView.setAdapter(adapter);

                }
                loading.hide();
            }
        });
    }

    @Override
    public void clickRemedio(int position, View view) {
        // The position is an index into the list the current adapter was built on.
        RemedioDTO.RemedioRetornoDTO remedioSelecionado = listaremedios.get(position);

        WebServiceUtil webServiceUtil = new WebServiceUtil("http://mobile-aceite.tcu.gov.br/");
        ITCUServices itcuServices = webServiceUtil.createService(ITCUServices.class);
        // The stored EAN barcode is the lookup key, and the server's answer carries the full
        // record.
        Call<List<RemedioDTO.RemedioRetornoDTO>> call = itcuServices.consultarRemediosPorCodigoBarras(remedioSelecionado.getCodBarraEan());
        call.enqueue(new Callback<List<RemedioDTO.RemedioRetornoDTO>>() {
            @Override
            public void onResponse(Response<List<RemedioDTO.RemedioRetornoDTO>> response) {
                loading.hide();

                if (response.isSuccess()) {
                    List<RemedioDTO.RemedioRetornoDTO> listaPagina = response.body();
                    if (listaPagina != null && !listaPagina.isEmpty()) {
                        // Only the first match is opened, even when several come back.
                        RemedioDTO.RemedioRetornoDTO remedio = listaPagina.get(0);
                        RemedioFragment remedioFragment = new RemedioFragment();
                        remedioFragment.setRemedio(remedio);
                        getMainMobileActivity().adicionarFragment(remedioFragment, "RemedioFragment");
                    } else {
                        // The server no longer knows the favourite's barcode.
                        new SweetAlertDialog(getContext(), SweetAlertDialog.WARNING_TYPE)
                                .setTitleText("Erro")
                                .setContentText("Remédio não encontrado")
                                .setConfirmText("OK")
                                .show();
                    }
                } else {
                    new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                            .setTitleText("Erro")
                            .setContentText("Não foi possivel conectar ao servidor\n Tente mais tarde")
                            .setConfirmText("OK")
                            .show();
                }
            }

            @Override
            public void onFailure(Throwable t) {
                Log.v("ERRO_WEB_SERVICE", t.toString());
                new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                        .setTitleText("Erro")
                        .setContentText("Sem conexão de dados")
                        .setConfirmText("OK")
                        .show();
            }
        });
    }

    public List<RemedioDTO.RemedioRetornoDTO> getListaremedios() {
        if(listaremedios == null) {
            listaremedios = new ArrayList<>();
        }
        return listaremedios;
    }

    public void setListaremedios(List<RemedioDTO.RemedioRetornoDTO> listaremedios) {
        this.listaremedios = listaremedios;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        //Preencher o bundle com as informações
        outState.putString("produtoPesquisa", produtoPesquisa);

        if(listaremedios != null) {
            // Saved even when empty, as long as it is not null. The cast needs an ArrayList, which
            // is what getListaremedios and the restored bundle provide.
            outState.putParcelableArrayList("listaremedios", (ArrayList<? extends Parcelable>) listaremedios);
        }
        super.onSaveInstanceState(outState);
    }
}
