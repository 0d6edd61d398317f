package br.com.melbetor.dr.remedio.activity;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import br.com.melbetor.dr.remedio.R;

/**
 * Screens are fragments stacked in R.id.container: each new one hides the one below it and goes on
 * the back stack under its tag, so the drawer can pop back to a screen by name.
 */
public class BaseActivity extends AppCompatActivity {

    public void adicionarFragment(Fragment fragment, String tag) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment atual = fragmentManager.findFragmentById(R.id.container);
        FragmentTransaction transacao = fragmentManager.beginTransaction();
        if (atual != null) {
            transacao.hide(atual);
        }
        transacao.add(R.id.container, fragment, tag).addToBackStack(tag).commit();
    }

    /**
     * Puts the fragment in place of the screen on top.
     */
    public void trocarFragment(Fragment fragment, String tag) {
        getSupportFragmentManager().popBackStackImmediate();
        adicionarFragment(fragment, tag);
    }
}
