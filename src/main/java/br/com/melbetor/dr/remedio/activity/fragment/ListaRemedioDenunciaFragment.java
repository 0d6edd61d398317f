/*
 * Lists reported medicines from a Firebase query ordered by the child "mesDenuncia", converted
 * into RemedioDenuncia objects by createListaComRegra. The value listener registered in
 * pesquisarRemediosDenuncias replaces listaremedios and the adapter on each snapshot.
 * onDestroyView removes that listener through the stored query and listener. A tap on a row looks
 * up that row's barcode on the remote service and opens the first match in RemedioFragment, and
 * the map action opens MapaFarmaciaFragment at the given location. Adapter positions index into
 * listaremedios, so the list and the adapter showing it are always replaced together.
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
import br.com.melbetor.dr.remedio.activity.adapter.RemedioDenunciaAdapter;
import br.com.melbetor.dr.remedio.activity.domain.RemedioDenuncia;
import br.com.melbetor.dr.remedio.activity.dto.RemedioDTO;
import br.com.melbetor.dr.remedio.activity.http.ITCUServices;
import br.com.melbetor.dr.remedio.activity.util.FireBaseUtil;
import br.com.melbetor.dr.remedio.activity.util.WebServiceUtil;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

import retrofit.Call;
import retrofit.Callback;
import retrofit.Response;

/**
 * Fragmento utilizado para listagem de remédios denunciados
 *
 */
public class ListaRemedioDenunciaFragment extends BaseFragment implements RemedioDenunciaAdapter.OnclickRemedioDenunciaListener {

    public static final String TAG = "ListaRemedioDenunciaFragment";

    private RecyclerView remediosRecyclerView;
    private LinearLayoutManager layoutManager;
    /**
     * Shown instead of the RecyclerView when the current list is empty.
     */
    private View layoutListaVazia;

    /**
     * Current rows. They are replaced by each snapshot, restored from the saved bundle, and read
     * by position in clickRemedio.
     */
    private List<RemedioDenuncia> listaremedios;
    private SweetAlertDialog loading;
    /**
     * The query and listener are both kept so onDestroyView can remove exactly the listener added
     * in pesquisarRemediosDenuncias.
     */
    private Query query;
    private ValueEventListener denunciasListener;


    public ListaRemedioDenunciaFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // Keeps the instance, and with it listaremedios, when the activity is recreated.
        setRetainInstance(true);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.lista_remedios_denuncias, viewGroup, false);

        // onSaveInstanceState writes this key only for a non-empty list. When the key is missing,
        // getParcelableArrayList returns null and the field becomes null, which getListaremedios
        // later turns into an empty list.
        if(savedInstanceState != null) {
            listaremedios = savedInstanceState.getParcelableArrayList("listaremedios");
        }

        remediosRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(getActivity());
        layoutListaVazia = view.findViewById(R.id.layout_lista_vazia);
        remediosRecyclerView.setLayoutManager(layoutManager);

        // Shows any restored rows at once, before the first snapshot arrives.
        RemedioDenunciaAdapter adapter = new RemedioDenunciaAdapter(listaremedios,getContext(), this);
        remediosRecyclerView.setAdapter(adapter);

        //Configura o progress
        loading = new SweetAlertDialog(getContext(), SweetAlertDialog.PROGRESS_TYPE);
        loading.getProgressHelper().setBarColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
        loading.setTitleText("Carregando...");
        // Not cancelable, so the dialog stays up until the first snapshot is handled or the query
        // is cancelled.
        loading.setCancelable(false);

        // Must come after the views and the dialog are set up, because the listener's callbacks
        // use both.
        pesquisarRemediosDenuncias();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Shows the loading dialog, then registers a listener on all reports ordered by mesDenuncia.
     * The first onDataChange or onCancelled hides the dialog.
     */
    private void pesquisarRemediosDenuncias() {
        loading.show();

        query = FireBaseUtil.getInstance().getDenunciaFarmacias().orderByChild("mesDenuncia");

        // A value listener stays registered until the view is destroyed. onDataChange runs on the
        // first load and again on every later change, and each run rebuilds the whole list and
        // adapter.
        denunciasListener = query.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The list is replaced before the UI update is posted, so the runnable and any
                // later clicks read the new rows.
                listaremedios = RemedioDenuncia.createListaComRegra(dataSnapshot);

                // View changes are posted to the UI thread through the activity.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // getListaremedios never returns null, so an empty or missing result shows
                        // the empty layout.
                        if (getListaremedios().isEmpty()) {
                            layoutListaVazia.setVisibility(View.VISIBLE);
                            remediosRecyclerView.setVisibility(View.GONE);
                        } else {
                            layoutListaVazia.setVisibility(View.GONE);
                            remediosRecyclerView.setVisibility(View.VISIBLE);

                            // A fresh adapter on the new list keeps adapter positions in step with
                            // listaremedios for clickRemedio.
                            RemedioDenunciaAdapter adapter = new RemedioDenunciaAdapter(getListaremedios(),getContext(), ListaRemedioDenunciaFragment.this);
                            remediosRecyclerView.setAdapter(adapter);

                        }
                        loading.hide();
                    }
                });
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Cancellation is logged, with the app name as the tag, and lets the screen go.
                Log.v(getString(R.string.app_name), databaseError.toString());
                loading.hide();
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Removes the listener before the views go away, so later database changes stop reaching
        // this screen. The query is set in onCreateView, so it exists here.
        query.removeEventListener(denunciasListener);
        super.onDestroyView();
    }

    @Override
    public void clickRemedio(int position, View view) {
        // The position comes from the adapter built on this same list; for example, position 2 is
        // the third report of the latest snapshot.
        RemedioDenuncia remedioDenuncia = getListaremedios().get(position);

        // Only the report's barcode is used; the details come from the remote lookup.
        exibirRemedio(remedioDenuncia.getCodigoBarra());
    }

    @Override
    public void clickMapaRemedio(LatLng local) {
        // The location passed by the adapter is handed to the map screen before that screen is
        // added.
        MapaFarmaciaFragment mapaFarmaciaFragment  = new MapaFarmaciaFragment();
        mapaFarmaciaFragment.setLocalFarmacia(local);
        getMainMobileActivity().adicionarFragment(mapaFarmaciaFragment, "MapaFarmaciaFragment");
    }

    /**
     * Lazily creates and stores an empty list, so callers never get null and rows added to it stay
     * in the field.
     */
    public List<RemedioDenuncia> getListaremedios() {
        if(listaremedios == null) {
            listaremedios = new ArrayList<>();
        }
        return listaremedios;
    }

    public void setListaremedios(List<RemedioDenuncia> listaremedios) {
        this.listaremedios = listaremedios;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        //Preencher o bundle com as informações
        if(listaremedios != null && !listaremedios.isEmpty()) {
            // The cast succeeds only if the list really is an ArrayList; any other List type
            // throws ClassCastException here.
            outState.putParcelableArrayList("listaremedios", (ArrayList<? extends Parcelable>) listaremedios);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Shows the loading dialog, queries the remote service by barcode and opens RemedioFragment
     * for the first match. An empty answer only closes the dialog, with no message.
     */
    private void exibirRemedio(String codBarra){
        loading.show();

        WebServiceUtil webServiceUtil = new WebServiceUtil("http://mobile-aceite.tcu.gov.br/");
        ITCUServices itcuServices = webServiceUtil.createService(ITCUServices.class);
        Call<List<RemedioDTO.RemedioRetornoDTO>> call = itcuServices.consultarRemediosPorCodigoBarras(codBarra);
        call.enqueue(new Callback<List<RemedioDTO.RemedioRetornoDTO>>() {
            @Override
            public void onResponse(Response<List<RemedioDTO.RemedioRetornoDTO>> response) {
                if (response.isSuccess()) {
                    List<RemedioDTO.RemedioRetornoDTO> listaPagina = response.body();
                    if (listaPagina != null && !listaPagina.isEmpty()) {
                        RemedioFragment remedioFragment = new RemedioFragment();
                        // Only the first result is shown, even when the barcode matches several.
                        remedioFragment.setRemedio(listaPagina.get(0));
                        getMainMobileActivity().adicionarFragment(remedioFragment, "RemedioFragment");
                    }
                } else {
                    new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                            .setTitleText("Erro")
                            .setContentText("Não foi possivel conectar ao servidor\n Tente mais tarde")
                            .setConfirmText("OK")
                            .show();
                }

                // Runs after any alert is shown, so every response path closes the dialog.
                loading.hide();

            }

            @Override
            public void onFailure(Throwable t) {
                // A failed request is logged and alerted, then the dialog is hidden.
                Log.v("ERRO_WEB_SERVICE", t.toString());
                new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                        .setTitleText("Erro")
                        .setContentText("Sem conexão de dados")
                        .setConfirmText("OK")
                        .show();

                loading.hide();
            }
        });
    }
}
