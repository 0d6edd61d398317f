/*
 * Shows a searchable, paged list of medicines fetched from a remote web service, with native ads
 * mixed in among the rows. Typing three or more characters or submitting a search calls
 * pesquisarRemedios, which queues a request for a 50-item page; its callback replaces or extends
 * the shared list, inserts ads and rebuilds the adapter. The nested scroll listener asks for the
 * next page as the user nears the end of the list, and is reset on each new search. The list, the
 * search term and the listener live in fields kept by the retained instance, so a rebuilt view
 * reuses them instead of querying again.
 */
package br.com.melbetor.dr.remedio.activity.fragment;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.melbetor.dr.remedio.R;
import br.com.melbetor.dr.remedio.activity.adapter.RemedioAdapter;
import br.com.melbetor.dr.remedio.activity.dto.RemedioDTO;
import br.com.melbetor.dr.remedio.activity.http.ITCUServices;
import br.com.melbetor.dr.remedio.activity.util.WebServiceUtil;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.Response;

/**
 * Serves as the adapter's row-click listener, so a tap on a row opens the detail screen for that
 * medicine.
 */
public class ListaRemedioFragment extends BaseFragment implements RemedioAdapter.OnclickRemedioListener {

    /**
     * Holds medicine DTOs and NativeExpressAdView objects in one list, so positions in the adapter
     * count ads as well as medicines.
     */
    List<Object> listaremedios;
    RecyclerView remediosRecyclerView;
    LinearLayoutManager layoutManager;
    private FloatingSearchView floatingSearchView;
    private View layoutListaVazia;

    public static final String TAG = "ListaRemedioFragment";
    private SweetAlertDialog loading;

    /**
     * Starts empty, so the first query asks for an empty name; response callbacks compare their
     * own term against this field to spot answers that are out of date.
     */
    private String produtoPesquisa = "";
    /**
     * Kept in a field so a new search can reset its page count and a rebuilt view can reattach it.
     */
    private EndlessRecyclerOnScrollListener scrollListener;

    /**
     * Example: five medicines [A,B,C,D,E]; i=0 is skipped, i=3 inserts an ad, giving
     * [A,B,C,ad,D,E] of size 6, and i=6 ends the loop. On a longer list the ads fall at 3, 6, 9,
     * and so on, because each insert shifts the later items one place along.
     */
    final void addNativeExpressAds() {
        // Loop through the items array and place a new Native Express ad in every ith position in
        // the items List.
        for (int i = 0; i<getListaremedios().size(); i += QTD_ITEM_ANUNCIO) {
            // A slot that holds an ad from an earlier page keeps it.
            if(i != 0 && !(getListaremedios().get(i) instanceof NativeExpressAdView)) {
                final NativeExpressAdView adView = new NativeExpressAdView(getContext());
                adView.setAdUnitId(getString(R.string.banner_admob_lista));
                adView.setAdSize(new AdSize(AdSize.FULL_WIDTH, 132));
                AdRequest request = new AdRequest.Builder().build();
                adView.loadAd(request);
                getListaremedios().add(i, adView);
            }
        }
    }
    /**
     * Spacing between ad slots in the combined list; the loop above reads it only at run time,
     * after the field has been initialised.
     */
    private final int QTD_ITEM_ANUNCIO = 3;

    @Override
    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle savedInstanceState) {
        // Keeps this instance and its fields across activity recreation, which is how a non-empty
        // list can already be here on entry.
        setRetainInstance(true);
        final LayoutInflater inflater = LayoutInflater.from(getContext());

        final View view = inflater.inflate(R.layout.lista_remedios, viewGroup, false);


        // Restores the search term and, if saved, the list. Without the list key the retained list
        // stays as it is.
        if (savedInstanceState != null) {
            produtoPesquisa = savedInstanceState.getString("produtoPesquisa");
            if (savedInstanceState.containsKey("listaremedios")) {
                final List<RemedioDTO.RemedioRetornoDTO> lista = savedInstanceState.getParcelableArrayList(
                        "listaremedios");
                setListaremedios(lista);
            }

        }
        remediosRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        floatingSearchView = (FloatingSearchView) view.findViewById(R.id.floating_search_view);
        layoutManager = new LinearLayoutManager(getActivity());
        layoutListaVazia = view.findViewById(R.id.layout_lista_vazia);

        remediosRecyclerView.setLayoutManager(layoutManager);

        // This adapter is replaced after every page that loads successfully.
        RemedioAdapter adapter = new RemedioAdapter(listaremedios, getContext(), this);
        remediosRecyclerView.setAdapter(adapter);

        loading = new SweetAlertDialog(getContext(), SweetAlertDialog.PROGRESS_TYPE);
        loading.getProgressHelper().setBarColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
        loading.setTitleText("Carregando...");
        // Not cancelable, so the dialog stays up until a callback hides it.
        loading.setCancelable(false);


        floatingSearchView.setOnQueryChangeListener(new FloatingSearchView.OnQueryChangeListener() {
            @Override
            public void onSearchTextChanged(String oldQuery, String newQuery) {
                Log.v("PESQUISA",newQuery);
                if(newQuery != null && !newQuery.isEmpty()) {
                    // Short queries are ignored; each keystroke past two characters starts a new
                    // search without the progress dialog.
                    if (newQuery.length() >= 3) {
                        produtoPesquisa = newQuery;
                        pesquisarRemedios(produtoPesquisa, 0, 0, true, false);
                    }
                }
            }
        });

        floatingSearchView.setOnSearchListener(new FloatingSearchView.OnSearchListener() {
            @Override
            public void onSuggestionClicked(SearchSuggestion searchSuggestion) {
                Log.v("PESQUISA",searchSuggestion.toString());
            }

            @Override
            public void onSearchAction(String currentQuery) {
                Log.v("PESQUISA",currentQuery);
                produtoPesquisa = currentQuery;
                // A submitted search runs as a new search and shows the progress dialog.
                pesquisarRemedios(currentQuery,0,0,true,true);
            }
        });

        floatingSearchView.attachNavigationDrawerToMenuButton(getMainMobileActivity().getDrawer());


        // The first query and the endless-scroll listener are set up only when there is no list
        // yet; a retained or restored list is shown as is, with the listener it had, if any.
        if(listaremedios == null || listaremedios.isEmpty()) {
            pesquisarRemedios(produtoPesquisa, 0, 0,true,true);

            remediosRecyclerView.setOnScrollListener(scrollListener = new EndlessRecyclerOnScrollListener(layoutManager) {
                @Override
                public void onLoadMore(int proximaPagina) {
                    // The offset is the page number times the page size, for example 2 * 50 = 100,
                    // and the callback later scrolls relative to it.
                    pesquisarRemedios(produtoPesquisa, proximaPagina, proximaPagina * 50, false, true);
                    Log.v("RECYCLE", proximaPagina + "");
                }
            });
        } else if (scrollListener != null) {
            // A view rebuilt over the retained list pages on from where the list got to.
            scrollListener.mLinearLayoutManager = layoutManager;
            remediosRecyclerView.setOnScrollListener(scrollListener);
        }
        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Shows the dialog if asked, then queues an asynchronous request for page pagina of up to 50
     * results. A new search replaces the list, while a later page is appended to it. In every case
     * the ads are reinserted and a fresh adapter is set.
     */
    private void pesquisarRemedios(final String produto, Integer pagina, final Integer posicao, final boolean isNovaPesquisa, boolean isLoading) {

        if (isLoading) {
            if (loading != null && !loading.isShowing()) {
                loading.show();
            }
        }

        WebServiceUtil webServiceUtil = new WebServiceUtil("http://mobile-aceite.tcu.gov.br/");
        // The third argument, 50, is the page size, and it matches the offset arithmetic in
        // onLoadMore.
        webServiceUtil.createService(ITCUServices.class).consultarRemediosPorNome(produto, pagina, 50)
                .enqueue(new Callback<List<RemedioDTO.RemedioRetornoDTO>>() {
                    @Override
                    public void onResponse(Response<List<RemedioDTO.RemedioRetornoDTO>> response) {
                        // An answer for a screen already left, or for a search a later one has
                        // replaced, is dropped.
                        if (!isAdded() || !produto.equals(produtoPesquisa)) {
                            return;
                        }
                        if (response.isSuccess()) {
                            final List<RemedioDTO.RemedioRetornoDTO> listaPagina = response.body();
                            if(isNovaPesquisa){
                                // Clearing the field makes getListaremedios start a fresh list for
                                // this page; the scroll listener counts this search's pages from 0.
                                setListaremedios(null);
                                if (scrollListener != null) {
                                    scrollListener.reiniciar();
                                }
                            }
                            // Appends to whatever list is current: the fresh one for a new search,
                            // or the existing one for a later page.
                            getListaremedios().addAll(listaPagina);

                            // Only an empty result for a new search leaves the list empty, because
                            // later pages add to rows that are already there.
                            if (getListaremedios().isEmpty()) {
                                remediosRecyclerView.setVisibility(View.INVISIBLE);
                                layoutListaVazia.setVisibility(View.VISIBLE);

                            } else {
                                remediosRecyclerView.setVisibility(View.VISIBLE);
                                layoutListaVazia.setVisibility(View.GONE);
                            }
                            // Ads go in before the new adapter is built, so the adapter sees the
                            // combined list.
                            getMainMobileActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    addNativeExpressAds();
                                    RemedioAdapter adapter = new RemedioAdapter(listaremedios, getContext(), ListaRemedioFragment.this);
                                    remediosRecyclerView.setAdapter(adapter);
                                    // Example: a page loaded from offset 100 scrolls to position
                                    // 90, ten rows above where that page's data starts.
                                    layoutManager.scrollToPosition(posicao - 10);
                                }
                            });
                        } else {
                            new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                                    .setTitleText("Erro")
                                    .setContentText("N\u00e3o foi possivel conectar ao servidor\n Tente mais tarde")
                                    .setConfirmText("OK")
                                    .show();
                        }
                        // Runs after both the success and the error branch, so the dialog closes
                        // either way.
                        loading.hide();
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        Log.v("ERRO_WEB_SERVICE", t.toString());
                        // The dialog below needs a context, so nothing is shown once the fragment
                        // is detached.
                        if (!isAdded()) {
                            return;
                        }
                        new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                                .setTitleText("Erro")
                                .setContentText("Sem conex\u00e3o de dados")
                                .setConfirmText("OK")
                                .show();

                        loading.hide();
                    }
                });
    }

    @Override
    public void clickRemedio(int posicao, View view) {
        // The position indexes the combined list, and the row there is passed to a new detail
        // fragment pushed by the host activity.
        RemedioDTO.RemedioRetornoDTO remedio = (RemedioDTO.RemedioRetornoDTO) listaremedios.get(posicao);
        RemedioFragment remedioFragment = new RemedioFragment();
        remedioFragment.setRemedio(remedio);
        getMainMobileActivity().adicionarFragment(remedioFragment, "RemedioFragment");
    }

    /**
     * Creates the list lazily, so callers always get a list and never null.
     */
    public List<Object> getListaremedios() {
        if (listaremedios == null) {
            listaremedios = new ArrayList<>();
        }
        return listaremedios;
    }

    /**
     * Takes a raw List, so a list of DTOs from a Bundle can be stored in the List<Object> field.
     */
    public void setListaremedios(List listaremedios) {
        this.listaremedios = listaremedios;
    }


    /**
     * Triggers onLoadMore once per growth in item count, when the last rows come within
     * visibleThreshold of the screen.
     */
    public static abstract class EndlessRecyclerOnScrollListener extends RecyclerView.OnScrollListener {
        public static String TAG = EndlessRecyclerOnScrollListener.class.getSimpleName();
        int firstVisibleItem, visibleItemCount, totalItemCount;

        private int previousTotal = 0;
        /**
         * Starts true, so no page is requested until the first data has arrived and raised the
         * item count.
         */
        private boolean loading = true;
        private int visibleThreshold = 5;
        /**
         * The last page requested; onLoadMore receives it already incremented.
         */
        private int current_page = 0;

        private LinearLayoutManager mLinearLayoutManager;

        public EndlessRecyclerOnScrollListener(LinearLayoutManager linearLayoutManager) {
            this.mLinearLayoutManager = linearLayoutManager;
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            visibleItemCount = recyclerView.getChildCount();
            totalItemCount = mLinearLayoutManager.getItemCount();
            firstVisibleItem = mLinearLayoutManager.findFirstVisibleItemPosition();

            // The in-flight flag clears only when the item count has grown past what it was at the
            // last check, which marks the earlier request as answered.
            if (loading) {
                if (totalItemCount > previousTotal) {
                    loading = false;
                    previousTotal = totalItemCount;
                }
            }

            // Example: 50 items, 8 on screen and the first visible item at 38 give 42 <= 43, so
            // page 1 is requested and the listener waits for the count to pass 50.
            if (!loading && (totalItemCount - visibleItemCount)<= (firstVisibleItem + visibleThreshold)) {
                current_page++;
                onLoadMore(current_page);
                loading = true;
            }
        }

        /**
         * Called at the start of a new search, so that search's paging starts at page 1 and the
         * item count is tracked from zero again.
         */
        void reiniciar() {
            previousTotal = 0;
            loading = true;
            current_page = 0;
        }

        public abstract void onLoadMore(int proximaPagina);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the term is written here; the list itself survives through the retained instance.
        outState.putString("produtoPesquisa", produtoPesquisa);
        super.onSaveInstanceState(outState);
    }



}
