/*
 * Home screen with two cards and a banner ad: one card opens a barcode scanner, the other opens
 * the medicine list. On each tap a new scanner fragment is created and given a listener from
 * getResultCodBarListener. When a code is read, that listener vibrates, shows the shared loading
 * dialog and asks the remote service for medicines with that barcode. Several matches open the
 * list screen preloaded with them, one match opens its detail screen, and an empty answer or an
 * error shows an alert. The loading dialog is built in onCreateView, so a scan is handled only
 * after the view has been created.
 */
package br.com.melbetor.dr.remedio.activity.fragment;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.melbetor.dr.remedio.R;
import br.com.melbetor.dr.remedio.activity.dto.RemedioDTO;
import br.com.melbetor.dr.remedio.activity.http.ITCUServices;
import br.com.melbetor.dr.remedio.activity.util.Util;
import br.com.melbetor.dr.remedio.activity.util.WebServiceUtil;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.gms.ads.AdSize;
import com.google.zxing.Result;

import java.util.List;

import retrofit.Call;
import retrofit.Callback;
import retrofit.Response;

public class InicioFragment extends BaseFragment {

    public static final String TAG = "InicioFragment";

    /**
     * Cards found in the inflated layout: the scanner and search cards take clicks, and the ad
     * card hosts the banner.
     */
    private CardView scannerCardView,pesquisaCardView, anuncioCardView;

    /**
     * Progress dialog created in onCreateView; the scan callback reaches it through this field to
     * show and hide it.
     */
    private SweetAlertDialog loading;

    public InicioFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Keeps this fragment instance, and its fields, when the activity is recreated on a
        // configuration change.
        setRetainInstance(true);
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.inicio, container, false);

        scannerCardView = (CardView) view.findViewById(R.id.card_view_scanner_cod_barra);
        pesquisaCardView = (CardView) view.findViewById(R.id.card_view_pesquisa);
        anuncioCardView = (CardView) view.findViewById(R.id.ad_card_view);

        // Fills the ad card with a banner as wide as the screen and 100 high, using the banner id
        // from the string resource.
        Util.addAnuncio(getContext(), anuncioCardView, new AdSize(AdSize.FULL_WIDTH, 100), R.string.banner_admob_tela_inicio);

        scannerCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new scanner fragment is made on each tap, and its listener is set before it is
                // added so it is in place when reading starts.
                ScannerCodBarFragment scannerCodBarFragment = new ScannerCodBarFragment();
                scannerCodBarFragment.setResultCodBarListener(getResultCodBarListener());
                getMainMobileActivity().adicionarFragment(scannerCodBarFragment, "ScannerCodBarFragment");
            }
        });

        pesquisaCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opened without a preset list, unlike the scan path, which passes along the
                // matches it found.
                getMainMobileActivity().adicionarFragment(new ListaRemedioFragment(), "ListaRemedioFragment");
            }
        });

        setRetainInstance(true);

        //loading remédio
        loading = new SweetAlertDialog(getContext(), SweetAlertDialog.PROGRESS_TYPE);
        // Tints the spinner with the app's primary color.
        loading.getProgressHelper().setBarColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
        loading.setTitleText("Pesquisando Remédio");
        // The user can dismiss this dialog with back while the request is still pending. The
        // callback still runs afterwards, and does nothing once this screen has been left.
        loading.setCancelable(true);

        //Força para estar no modo Portrait - retrato
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        return view;
    }

    /**
     * Returns a new listener on each call. The listener captures this fragment, so its callbacks
     * use this fragment's loading dialog, context and activity.
     */
    public ScannerCodBarFragment.ResultCodBarListener getResultCodBarListener(){

        return new ScannerCodBarFragment.ResultCodBarListener() {
            @Override
            public void leituraCodBar(Result result) {
                // A 300 ms vibration tells the user the code was read.
                Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(300);
                // The decoded barcode text is the only key sent to the service.
                final String codigoBarras = result.getText();

                // Shown before the request is queued; both callbacks hide it as their first UI
                // step.
                loading.show();

                // A new service client is built for every scan.
                WebServiceUtil webServiceUtil = new WebServiceUtil("http://mobile-aceite.tcu.gov.br/");
                ITCUServices itcuServices = webServiceUtil.createService(ITCUServices.class);
                Call<List<RemedioDTO.RemedioRetornoDTO>> call = itcuServices.consultarRemediosPorCodigoBarras(codigoBarras);
                // Retrofit queues the call, and exactly one of onResponse or onFailure follows.
                call.enqueue(new Callback<List<RemedioDTO.RemedioRetornoDTO>>() {
                    @Override
                    public void onResponse(Response<List<RemedioDTO.RemedioRetornoDTO>> response) {
                        // Hidden before the isAdded check so the dialog does not stay up after the
                        // user has left this screen.
                        loading.hide();
                        // getContext and getMainMobileActivity need the fragment to be attached,
                        // so a response that arrives after it was removed is dropped.
                        if (!isAdded()) {
                            return;
                        }

                        // isSuccess is true for HTTP 2xx statuses; any other status reaches the
                        // else branch and its connection alert.
                        if(response.isSuccess()) {
                            List<RemedioDTO.RemedioRetornoDTO> lista = response.body();

                            if(lista!= null && !lista.isEmpty()) {
                                // Example: three matches open ListaRemedioFragment filled with all
                                // three, while exactly one match skips the list and opens
                                // RemedioFragment for it.
                                if(lista.size() > 1){ //se encontrou mais de um remedio ele redireciona para a lista
                                    ListaRemedioFragment listaRemedioFragment = new ListaRemedioFragment();
                                    listaRemedioFragment.setListaremedios(lista);
                                    getMainMobileActivity().adicionarFragment(listaRemedioFragment, "ListaRemedioFragment");
                                } else {
                                    RemedioDTO.RemedioRetornoDTO remedio = lista.get(0);
                                    RemedioFragment remedioFragment = new RemedioFragment();
                                    remedioFragment.setRemedio(remedio);
                                    getMainMobileActivity().adicionarFragment(remedioFragment, "RemedioFragment");
                                }
                            }else {
                                // Reached when the body is null or an empty list, meaning the
                                // barcode matched nothing.
                                new SweetAlertDialog(getContext(), SweetAlertDialog.WARNING_TYPE)
                                        .setTitleText("Erro")
                                        .setContentText("Remédio não encontrado")
                                        .setConfirmText("OK")
                                        .show();
                            }
                        } else {
                            new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                                    .setTitleText("Erro")
                                    .setContentText("Não foi possivel conectar ao servidor.\nTente mais tarde")
                                    .setConfirmText("OK")
                                    .show();
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        // Network or parsing failures come here instead of onResponse; they are
                        // logged before the alert.
                        Log.v("ERRO_WEB_SERVICE", t.toString());
                        // Same order as onResponse: hide the dialog first, then stop if the
                        // fragment is no longer attached.
                        loading.hide();
                        if (!isAdded()) {
                            return;
                        }
                        new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                                .setTitleText("Erro")
                                .setContentText("Sem conexão de dados")
                                .setConfirmText("OK")
                                .show();
                    }
                });
            }
        };
    }
}
