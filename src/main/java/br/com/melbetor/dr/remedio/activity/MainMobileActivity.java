/*
 * Hosts the main screen: a toolbar with a navigation drawer whose items switch the content area
 * between tagged fragments. Each drawer item first looks up its fragment by tag. If it is found,
 * the back stack is popped to the entry with that same string; otherwise a new one is added
 * through adicionarFragment under that tag. The barcode item wires in a listener that sends the
 * scanned code to a web service. From the returned list it opens either a list fragment or a
 * single-item detail fragment. The progress dialog built in onCreate is shared by every scan, so
 * the listener depends on onCreate having run first.
 */
package br.com.melbetor.dr.remedio.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import br.com.melbetor.dr.remedio.R;
import br.com.melbetor.dr.remedio.activity.dto.RemedioDTO;
import br.com.melbetor.dr.remedio.activity.fragment.InformacoesFragment;
import br.com.melbetor.dr.remedio.activity.fragment.ListaRemedioDenunciaFragment;
import br.com.melbetor.dr.remedio.activity.fragment.ListaRemedioFavoritoFragment;
import br.com.melbetor.dr.remedio.activity.fragment.ListaRemedioFragment;
import br.com.melbetor.dr.remedio.activity.fragment.MainTabFragment;
import br.com.melbetor.dr.remedio.activity.fragment.RemedioFragment;
import br.com.melbetor.dr.remedio.activity.fragment.ScannerCodBarFragment;
import br.com.melbetor.dr.remedio.activity.http.ITCUServices;
import br.com.melbetor.dr.remedio.activity.util.WebServiceUtil;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.zxing.Result;

import java.util.List;

import retrofit.Callback;
import retrofit.Response;

public class MainMobileActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Drawer found in onCreate. onBackPressed and onNavigationItemSelected look it up again by id
     * instead of reading this field, so replacing it through setDrawer does not change what they
     * close.
     */
    private DrawerLayout drawer;

    /**
     * Progress dialog reused by every barcode lookup: shown when a scan arrives, and hidden on
     * both response and failure.
     */
    private SweetAlertDialog loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main_mobile);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(

                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        drawer.setDrawerListener(toggle);

        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);

        navigationView.setNavigationItemSelectedListener(this);

        loading = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);

        loading.getProgressHelper().setBarColor(ContextCompat.getColor(MainMobileActivity.this, R.color.colorPrimary));

        loading.setTitleText("Pesquisando Remédio");

        // Dismissing the spinner does not cancel the request; its callbacks still run and can
        // still add a result fragment.
        loading.setCancelable(true);

        // The FRAGMENT extra picks the first fragment. With no extras, or no FRAGMENT value, the
        // tabbed home is added. With "DENUNCIAS" the complaints list is added. With any other
        // value nothing is added and the content area stays empty.
        if ((getIntent().getExtras() != null && getIntent().getExtras().getString("FRAGMENT") != null)) {

            if (getIntent().getExtras().getString("FRAGMENT").equals("DENUNCIAS")) {

                adicionarFragment(new ListaRemedioDenunciaFragment(), "ListaRemedioDenunciaFragment");

            }
        } else {

            adicionarFragment(new MainTabFragment(), "MainTabFragment");

        }
    }

    @Override
    public void onResume() {

        super.onResume();

    }

    @Override
    public void onBackPressed() {

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        // While the drawer is open, back only closes it and leaves the fragments untouched.
        if (drawer.isDrawerOpen(GravityCompat.START)) {

            drawer.closeDrawer(GravityCompat.START);

        } else {

            // Counts only non-null entries, since the fragment manager's list can hold empty slots
            // after fragments are removed.
            int cont = 0;

            for (Fragment f : getSupportFragmentManager().getFragments()) {

                if (f != null) {
                    cont++;
                }

            }

            // With three or fewer live fragments the activity finishes. With four or more, the
            // default back handling runs instead.
            if (cont <= 3) {

                finish();

            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.main_mobile, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // No menu item is handled here; every selection falls through to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        int id = item.getItemId();


        switch (id) {

            // Home and My remedies both target the same tabbed fragment and differ only in the tab
            // index given to trocarAba: 0 here, 1 below.
            case R.id.nav_inicio:

                MainTabFragment mainTab = (MainTabFragment) getSupportFragmentManager().findFragmentByTag("MainTabFragment");

                if (mainTab != null) {
                    mainTab.trocarAba(0);
                    // Flag 0 pops every entry above the one named MainTabFragment but keeps that
                    // entry, so the tab fragment comes back to the top with the chosen tab
                    // selected.
                    getSupportFragmentManager().popBackStack("MainTabFragment", 0);
                } else {

                    adicionarFragment(new MainTabFragment(), "MainTabFragment");
                }

                break;

            case R.id.nav_meus_remedios:

                MainTabFragment mainTab2 = (MainTabFragment) getSupportFragmentManager().findFragmentByTag("MainTabFragment");

                if (mainTab2 != null) {
                    mainTab2.trocarAba(1);
                    getSupportFragmentManager().popBackStack("MainTabFragment", 0);
                } else {
                    // trocarAba is not called on a freshly created tab fragment, so tab 1 is
                    // selected only when an existing instance was found.
                    adicionarFragment(new MainTabFragment(), "MainTabFragment");
                }

                break;

            // Favourites, complaints, search, scanner and information all follow the same pattern:
            // find by tag, then pop back to it or add a new instance.
            case R.id.nav_favoritos:

                ListaRemedioFavoritoFragment listaFavorito = (ListaRemedioFavoritoFragment) getSupportFragmentManager().findFragmentByTag("ListaRemedioFavoritoFragment");

                if (listaFavorito != null) {

                    getSupportFragmentManager().popBackStack("ListaRemedioFavoritoFragment", 0);

                } else {

                    adicionarFragment(new ListaRemedioFavoritoFragment(), "ListaRemedioFavoritoFragment");
                }

                break;

            case R.id.nav_denuncias:
                ListaRemedioDenunciaFragment denunciaFragment = (ListaRemedioDenunciaFragment) getSupportFragmentManager().findFragmentByTag("ListaRemedioDenunciaFragment");

                if (denunciaFragment != null) {

                    getSupportFragmentManager().popBackStack("ListaRemedioDenunciaFragment", 0);

                } else {

                    adicionarFragment(new ListaRemedioDenunciaFragment(), "ListaRemedioDenunciaFragment");
                }

                break;

            case R.id.nav_pesquisar:

                ListaRemedioFragment listaRemedioFragment = (ListaRemedioFragment) getSupportFragmentManager().findFragmentByTag("ListaRemedioFragment");

                if (listaRemedioFragment != null) {

                    getSupportFragmentManager().popBackStack("ListaRemedioFragment", 0);

                } else {

                    adicionarFragment(new ListaRemedioFragment(), "ListaRemedioFragment");

                }

                break;

            case R.id.nav_codigo_barras:

                ScannerCodBarFragment scannerCodBarFragment = (ScannerCodBarFragment) getSupportFragmentManager().findFragmentByTag("ScannerCodBarFragment");

                if (scannerCodBarFragment != null) {

                    getSupportFragmentManager().popBackStack("ScannerCodBarFragment", 0);

                } else {

                    ScannerCodBarFragment codBarFragment = new ScannerCodBarFragment();

                    // Only a newly created scanner receives the listener. An existing scanner
                    // found by tag keeps the listener it was given when it was created.
                    codBarFragment.setResultCodBarListener(getResultCodBarListener());

                    adicionarFragment(codBarFragment, "ScannerCodBarFragment");

                }

                break;

            case R.id.nav_informacao:

                InformacoesFragment informacoesFragment = (InformacoesFragment) getSupportFragmentManager().findFragmentByTag("InformacoesFragment");

                if (informacoesFragment != null) {

                    getSupportFragmentManager().popBackStack("InformacoesFragment", 0);

                } else {

                    adicionarFragment(new InformacoesFragment(), "InformacoesFragment");

                }

                break;

        }

        // The drawer closes after every selection, including ids that match no case.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        return true;
    }

    /**
     * Returns a new listener on each call. Each scan vibrates for 300 ms, shows the shared
     * progress dialog and queries the barcode service asynchronously.
     */
    public ScannerCodBarFragment.ResultCodBarListener getResultCodBarListener() {

        return new ScannerCodBarFragment.ResultCodBarListener() {

            @Override
            public void leituraCodBar(final Result result) {

                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

                v.vibrate(300);

                // The decoded barcode text is sent unchanged as the query value.
                final String codigoBarras = result.getText();

                loading.show();

                // A new client and service are built for every scan; nothing is kept between
                // lookups.
                WebServiceUtil webServiceUtil = new WebServiceUtil("http://mobile-aceite.tcu.gov.br/");

                ITCUServices service = webServiceUtil.createService(ITCUServices.class);

                service.consultarRemediosPorCodigoBarras(codigoBarras).enqueue(new Callback<List<RemedioDTO.RemedioRetornoDTO>>() {

                    @Override
                    public void onResponse(Response<List<RemedioDTO.RemedioRetornoDTO>> response) {

                        loading.hide();

                        // isSuccess holds only for a 2xx HTTP status. Any other status shows the
                        // server-unreachable dialog instead of results.
                        if (response.isSuccess()) {

                            List<RemedioDTO.RemedioRetornoDTO> lista = response.body();

                            // The result count picks the screen. For example, 3 matches open a
                            // list fragment seeded with all three, and 1 match opens its detail
                            // fragment. 0 matches only hides the spinner, with no message shown.
                            if (lista.size() > 1) {

                                ListaRemedioFragment listaRemedioFragment = new ListaRemedioFragment();

                                listaRemedioFragment.setListaremedios(lista);

                                adicionarFragment(listaRemedioFragment, "ListaRemedioFragment");

                            } else if (!lista.isEmpty()) {

                                RemedioDTO.RemedioRetornoDTO remedio = lista.get(0);

                                RemedioFragment remedioFragment = new RemedioFragment();

                                remedioFragment.setRemedio(remedio);

                                adicionarFragment(remedioFragment, "RemedioFragment");
                            }

                        } else {

                            new SweetAlertDialog(MainMobileActivity.this, SweetAlertDialog.ERROR_TYPE)
                                    .setTitleText("Erro")
                                    .setContentText("Não foi possivel conectar ao servidor\n Tente mais tarde")
                                    .setConfirmText("OK")
                                    .show();
                        }
                    }

                    // Reached when the request could not complete at all, for example with no
                    // connection. The throwable is logged under ERRO_WEB_SERVICE, the spinner is
                    // hidden and a no-data-connection dialog is shown.
                    @Override
                    public void onFailure(Throwable t) {

                        Log.v("ERRO_WEB_SERVICE", t.toString());
                        loading.hide();
                        new SweetAlertDialog(MainMobileActivity.this, SweetAlertDialog.ERROR_TYPE)
                                .setTitleText("Erro")
                                .setContentText("Sem conexão de dados")
                                .setConfirmText("OK")
                                .show();
                    }
                });

            }
        };
    }

    /**
     * Exposes the drawer found in onCreate so that other classes can open or close it.
     */
    public DrawerLayout getDrawer() {
        return drawer;
    }

    public void setDrawer(DrawerLayout drawer) {
        this.drawer = drawer;
    }
}
