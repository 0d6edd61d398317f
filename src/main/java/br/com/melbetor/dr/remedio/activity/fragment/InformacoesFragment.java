/*
 * A static screen that only inflates the informacoes layout and has no logic or state of its own.
 */
package br.com.melbetor.dr.remedio.activity.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.melbetor.dr.remedio.R;

/**
 * Information about the app and where its data comes from.
 */
public class InformacoesFragment extends BaseFragment {

    /**
     * Tag for this screen; when it is passed to adicionarFragment it also becomes the back stack
     * entry's name.
     */
    public static final String TAG = "InformacoesFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        return inflater.inflate(R.layout.informacoes, container, false);
    }
}
