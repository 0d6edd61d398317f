package br.com.melbetor.dr.remedio.activity.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import br.com.melbetor.dr.remedio.R;

/**
 * Web view on a page: a search of a medicine's prices online, or a given site such as a leaflet.
 */
public class PesquisaValoresOnlineFragment extends BaseFragment {

    public static final String TAG = "PesquisaValoresOnlineFragment";

    private static final String URL_PESQUISA_PRECOS = "https://www.google.com/search?tbm=shop&q=";

    private String siteAcesso;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setRetainInstance(true);
        View view = inflater.inflate(R.layout.pesquisa_valores_online, container, false);

        WebView webView = (WebView) view.findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        // Links open inside this screen instead of the browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(siteAcesso);
        return view;
    }

    public void setNomeRemedio(String nomeRemedio) {
        this.siteAcesso = URL_PESQUISA_PRECOS + Uri.encode(nomeRemedio);
    }

    public void setSiteAcesso(String siteAcesso) {
        this.siteAcesso = siteAcesso;
    }
}
