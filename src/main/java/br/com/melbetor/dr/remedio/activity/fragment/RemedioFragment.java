/*
 * Shows the details of one medicine record and lets the user act on it. The record arrives through
 * setRemedio or from saved state, onResume copies it into the views, and most click listeners read
 * the remedio field at click time to open another screen through
 * getMainMobileActivity().adicionarFragment. Adding a favourite writes a RemedioUtilizado row to
 * Realm after a bar-code check. The two leaflet buttons query the Firebase leaflet node by product
 * name, take the first match's ids, build the page address and open it in
 * PesquisaValoresOnlineFragment, with one shared progress dialog shown while the query runs.
 */
package br.com.melbetor.dr.remedio.activity.fragment;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.melbetor.dr.remedio.R;
import br.com.melbetor.dr.remedio.activity.domain.RemedioUtilizado;
import br.com.melbetor.dr.remedio.activity.dto.BulaDTO;
import br.com.melbetor.dr.remedio.activity.dto.RemedioDTO;
import br.com.melbetor.dr.remedio.activity.util.FireBaseUtil;
import br.com.melbetor.dr.remedio.activity.util.RealmUtil;
import br.com.melbetor.dr.remedio.activity.util.Util;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.ads.AdSize;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.List;

public class RemedioFragment extends BaseFragment {

    public static final String TAG = "RemedioFragment";

    private ImageView logoRemedioImageView;

    private TextView nomeProdutoTextView;

    private TextView principioAtivoTextView;

    private TextView descricaoTextView;

    private TextView classeTextView;

    private TextView laboratorioTextView;

    private ImageView infoPfImageView;

    private ImageView infoPmcImageView;

    private TextView pfMinimoTextView;

    private TextView pfMaximoTextView;

    private TextView pmcMaximoTextView;

    private TextView pmcMinimoTextView;

    /**
     * The single record this screen shows. It is read back from the "remedio" key in onCreateView
     * and written under the same key in onSaveInstanceState.
     */
    private RemedioDTO.RemedioRetornoDTO remedio;

    private FloatingActionButton agendarDoseFab;

    private FloatingActionButton addFavoritosFab;

    private FloatingActionButton denunciarFab;

    private FloatingActionMenu menuFab;

    private ImageView imgBulaUsuarioImageView;

    private ImageView imgBulaProfissionalImageView;

    private CardView pesquisarValoresRemedioCardView;

    private View layoutPrecoLivre;

    private View layoutPrecos;

    /**
     * Built once per view in onCreateView and shared by both leaflet methods. Each method shows it
     * before querying, and only their onDataChange handlers or the snackbar's OK action hide it.
     */
    private SweetAlertDialog loadingBula;

    /**
     * Kept as a field so the snackbar's own action listener can dismiss it. exibirBulaPaciente
     * builds a new one on every call.
     */
    private Snackbar snackbar;

    private CardView cardViewAd;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {

        // Keeps this instance across configuration changes so fields such as remedio keep their
        // values. The bundle restore below still runs whenever a saved state is passed in.
        setRetainInstance(true);

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view =  LayoutInflater.from(getContext()).inflate(R.layout.detalhe_remedio, viewGroup,false);

        if(savedInstanceState != null){
            // The key must match the one written in onSaveInstanceState, or remedio stays null and
            // onResume leaves the views unfilled.
            remedio = savedInstanceState.getParcelable("remedio");
        }

        logoRemedioImageView = (ImageView)view.findViewById(R.id.logo_remedio);
        nomeProdutoTextView = (TextView)view.findViewById(R.id.nome_produto);
        principioAtivoTextView = (TextView)view.findViewById(R.id.principio_ativo);
        descricaoTextView = (TextView)view.findViewById(R.id.descricao);
        classeTextView = (TextView)view.findViewById(R.id.classe);
        laboratorioTextView = (TextView)view.findViewById(R.id.laboratorio);
        infoPfImageView = (ImageView)view.findViewById(R.id.img_info_pf);
        infoPmcImageView = (ImageView)view.findViewById(R.id.img_info_pmc);
        pfMinimoTextView = (TextView)view.findViewById(R.id.pf_minimo);
        pfMaximoTextView = (TextView)view.findViewById(R.id.pf_maximo);
        pmcMaximoTextView = (TextView)view.findViewById(R.id.pmc_maximo);
        pmcMinimoTextView = (TextView)view.findViewById(R.id.pmc_minimo);
        imgBulaUsuarioImageView = (ImageView)view.findViewById(R.id.img_bula_paciente);
        imgBulaProfissionalImageView = (ImageView)view.findViewById(R.id.img_bula_profissional);
        pesquisarValoresRemedioCardView = (CardView)view.findViewById(R.id.card_view_pesquisar_remedio_online);
        agendarDoseFab = (FloatingActionButton)view.findViewById(R.id.agendar_dose_fab);
        addFavoritosFab = (FloatingActionButton)view.findViewById(R.id.add_favoritos_fab);
        denunciarFab = (FloatingActionButton)view.findViewById(R.id.denunciar_fab);
        menuFab = (FloatingActionMenu) view.findViewById(R.id.floatActionMenu);
        layoutPrecoLivre = view.findViewById(R.id.layout_preco_livre);
        layoutPrecos = view.findViewById(R.id.layout_precos);
        cardViewAd = (CardView) view.findViewById(R.id.ad_card_view);


        imgBulaUsuarioImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // remedio is read when the click happens, not when the listener is attached, so a
                // record set later is still used.
                exibirBulaPaciente(remedio.getProduto());
            }
        });

        imgBulaProfissionalImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exibirBulaProfissional(remedio.getProduto());
            }
        });

        pesquisarValoresRemedioCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The online price search is keyed only on the product name.
                PesquisaValoresOnlineFragment pesquisa = new PesquisaValoresOnlineFragment();
                pesquisa.setNomeRemedio(remedio.getProduto());
                getMainMobileActivity().adicionarFragment(pesquisa, "PesquisaValoresOnlineFragment");
            }
        });

        infoPfImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Static help text for the PF price, taken from a string resource. The PMC
                // listener below follows the same pattern.
                new SweetAlertDialog(getContext(), SweetAlertDialog.WARNING_TYPE)
                        .setTitleText("Informação")
                        .setContentText(getString(R.string.info_preco_pf))
                        .setConfirmText("OK")
                        .show();
            }
        });

        infoPmcImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SweetAlertDialog(getContext(), SweetAlertDialog.WARNING_TYPE)
                        .setTitleText("Informação")
                        .setContentText(getString(R.string.info_preco_pmc))
                        .setConfirmText("OK")
                        .show();
            }
        });

        agendarDoseFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the floating menu without animation before the next screen is pushed. The
                // other menu actions do the same.
                menuFab.close(false);
                CadastroRemedioUtilizadoFragment cadastroRemedioUtilizadoFragment = new CadastroRemedioUtilizadoFragment();
                cadastroRemedioUtilizadoFragment.setRemedio(remedio);
                getMainMobileActivity().adicionarFragment(cadastroRemedioUtilizadoFragment,
                        "CadastroRemedioUtilizado");
            }
        });

        addFavoritosFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                menuFab.close(false);
                // Builds an unmanaged object from the DTO. The presentation text goes into the
                // description field, and the bar code is later used as the duplicate key.
                final RemedioUtilizado remedioUtilizado = new RemedioUtilizado();
                remedioUtilizado.setNome(getRemedio().getProduto());
                remedioUtilizado.setClasseTeraupetica(getRemedio().getClasseTerapeutica());
                remedioUtilizado.setDescricao(getRemedio().getApresentacao());
                remedioUtilizado.setLaboratorio(getRemedio().getLaboratorio());
                remedioUtilizado.setPrincipioAtivo(getRemedio().getPrincipioAtivo());
                remedioUtilizado.setCodigoBarra(getRemedio().getCodBarraEan());
                remedioUtilizado.setFavorito(true);

                Realm realm = RealmUtil.getRealmInstance();
                // The query filters on codigoBarra only. Any stored RemedioUtilizado with the same
                // bar code, whether or not it is flagged favourite, leads to the error dialog
                // instead of a new row.
                RealmResults<RemedioUtilizado> listaFavorito =
                        realm.where(RemedioUtilizado.class).equalTo("codigoBarra", remedioUtilizado.getCodigoBarra()).findAll();

                if(listaFavorito != null && !listaFavorito.isEmpty()){
                    new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                            .setTitleText("Erro")
                            .setContentText("Esse remédio já faz parte da sua lista de favoritos")
                            .setConfirmText("OK")
                            .show();
                }else{

                    // Realm accepts writes only inside a transaction. copyToRealm stores a managed
                    // copy, and the local remedioUtilizado object stays unmanaged.
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {

                            realm.copyToRealm(remedioUtilizado);
                        }
                    });

                    new SweetAlertDialog(getContext(), SweetAlertDialog.SUCCESS_TYPE)
                            .setTitleText("Sucesso")
                            .setContentText("Remédio adicionado na sua lista de favoritos com sucesso")
                            .setConfirmText("OK")
                            .show();
                }




            }
        });

        // Listener para qunado clicar no botão denunciar
        denunciarFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuFab.close(false);
                CadastroDenunciaFragment cadastroDenunciaFragment = new CadastroDenunciaFragment();
                // Passes the whole DTO, so the report screen sees the same record and prices shown
                // here.
                cadastroDenunciaFragment.setRemedioDTO(remedio);
                getMainMobileActivity().adicionarFragment(cadastroDenunciaFragment, "CadastroDenunciaFragment");
            }
        });


        // A progress-type dialog tinted with the primary colour. Because it is cancelable, the
        // back key can dismiss it even while a query is still pending.
        loadingBula = new SweetAlertDialog(getContext(), SweetAlertDialog.PROGRESS_TYPE);
        loadingBula.getProgressHelper().setBarColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
        loadingBula.setTitleText("Carregando...");
        loadingBula.setCancelable(true);

        // Banner
        Util.addAnuncio(getContext(), cardViewAd, new AdSize(360,132), R.string.banner_admob_lista);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The views are filled here rather than in onCreateView, so a record set by setRemedio
        // before the fragment resumes is still shown. A null record leaves the layout's defaults.
        if(remedio != null){
            nomeProdutoTextView.setText(remedio.getProduto());
            principioAtivoTextView.setText(remedio.getPrincipioAtivo());
            descricaoTextView.setText(remedio.getApresentacao());
            classeTextView.setText(remedio.getClasseTerapeutica());
            laboratorioTextView.setText(remedio.getLaboratorio());

            // Each price is shown as "R$ " followed by Util.formataMoeda applied to the value from
            // the DTO.
            pfMinimoTextView.setText("R$ "+ Util.formataMoeda(remedio.getPrecoMinimoPf()));
            pfMaximoTextView.setText("R$ "+ Util.formataMoeda(remedio.getPrecoMaximoPf()));
            pmcMinimoTextView.setText("R$ "+ Util.formataMoeda(remedio.getPrecoMinimoPmc()));
            pmcMaximoTextView.setText("R$ "+ Util.formataMoeda(remedio.getPrecoMaximoPmc()));


            // Tratamento do valor preco livre
            if(remedio.getPrecoMaximoPmc() == null || remedio.getPrecoMaximoPmc().equals("0.0")){
                // Only a null maximum PMC or a value that equals "0.0" counts as a free price. In
                // that case the price grid and the report button are hidden and the free-price
                // layout is shown.
                denunciarFab.setVisibility(View.GONE);
                layoutPrecoLivre.setVisibility(View.VISIBLE);
                layoutPrecos.setVisibility(View.GONE);
            } else{
                denunciarFab.setVisibility(View.VISIBLE);
                layoutPrecoLivre.setVisibility(View.GONE);
                layoutPrecos.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Watches the Firebase connection state so the user is told when offline, then runs the same
     * leaflet lookup as the professional version, using the patient ids.
     */
    private void exibirBulaPaciente(String produto){

        // LENGTH_INDEFINITE keeps it visible until OK is tapped or the connection listener
        // dismisses it. OK also hides the loading dialog if it is still showing.
        snackbar = Snackbar.make(getView(), "Sem conexão de dados", Snackbar.LENGTH_INDEFINITE)
                .setAction("OK", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        snackbar.dismiss();
                        if(loadingBula.isShowing()){
                            loadingBula.hide();
                        }
                    }
                });

        FireBaseUtil.getInstance();
        // ".info/connected" is the Realtime Database path that reports, as a boolean, whether this
        // client is connected to the server.
        DatabaseReference conexaoRef = FireBaseUtil.getFirebase().getReference(".info/connected");

        // This listener stays registered only until the client is connected, so a snackbar shown
        // for a lost connection goes when it returns.
        conexaoRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The value is unboxed straight into a primitive boolean.
                boolean conectado = dataSnapshot.getValue(Boolean.class);
                if (!conectado) {
                    snackbar.show();
                } else {
                    if(snackbar.isShown()){
                        snackbar.dismiss();
                    }
                    conexaoRef.removeEventListener(this);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.v("NET", databaseError.toString());

            }
        });


        // The dialog is shown before the query starts. Only onDataChange hides it; onCancelled
        // only logs the error.
        loadingBula.show();
        // The product name is trimmed and upper-cased before matching the Medicamento child, so "
        // dipirona " is looked up as "DIPIRONA".
        Query query = FireBaseUtil.getInstance().getRemediosBula().orderByChild("Medicamento")
                .equalTo(produto.trim().toUpperCase());

        // The listener is removed once it has answered, so a later change to the matching data
        // opens nothing.
        query.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                query.removeEventListener(this);
                loadingBula.hide();
                // Only the first entry of the resulting list is used, even when several leaflet
                // entries match the name.
                List<BulaDTO> lista = BulaDTO.createListaRemedioBula(dataSnapshot);

                if(lista.isEmpty()){
                    Snackbar.make(getView(), "Não foi possivel encontrar a bula.", Snackbar.LENGTH_LONG).show();
                } else{
                    BulaDTO bula = lista.get(0);
                    // The patient leaflet ids fill the pNuTransacao and pIdAnexo query parameters
                    // of the leaflet page address.
                    String urlPdf = "http://www.anvisa.gov.br/datavisa/fila_bula/frmVisualizarBula.asp?pNuTransacao="
                            + bula.getPacienteId1() + "&pIdAnexo=" + bula.getPacienteId2();
                    PesquisaValoresOnlineFragment pesquisa = new PesquisaValoresOnlineFragment();
                    // The web-view fragment used for price search is reused here, given a full
                    // address through setSiteAcesso instead of a product name.
                    pesquisa.setSiteAcesso(urlPdf);
                    getMainMobileActivity().adicionarFragment(pesquisa, "PesquisaValoresOnlineFragment");
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e("FIREBASE", databaseError.getMessage());
            }
        });


    }

    /**
     * Same lookup as exibirBulaPaciente without the connection watcher, building the address from
     * the professional leaflet ids.
     */
    private void exibirBulaProfissional(String produto){
        loadingBula.show();
        Query query = FireBaseUtil.getInstance().getRemediosBula().orderByChild("Medicamento")
                .equalTo(produto.trim().toUpperCase());

        query.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // Removing the listener first turns the value listener into a one-shot answer, so
                // a later change to the matching data opens nothing.
                query.removeEventListener(this);
                loadingBula.hide();
                List<BulaDTO> lista = BulaDTO.createListaRemedioBula(dataSnapshot);

                if(lista.isEmpty()){
                    Snackbar.make(getView(), "Não foi possivel encontrar a bula.", Snackbar.LENGTH_LONG).show();
                } else{
                    BulaDTO bula = lista.get(0);
                    String urlPdf = "http://www.anvisa.gov.br/datavisa/fila_bula/frmVisualizarBula.asp?pNuTransacao="
                            + bula.getProfissionalId1() + "&pIdAnexo=" + bula.getProfissionalId2();
                    PesquisaValoresOnlineFragment pesquisa = new PesquisaValoresOnlineFragment();
                    pesquisa.setSiteAcesso(urlPdf);
                    getMainMobileActivity().adicionarFragment(pesquisa, "PesquisaValoresOnlineFragment");
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e("FIREBASE", databaseError.getMessage());
            }
        });

    }

    public RemedioDTO.RemedioRetornoDTO getRemedio() {
        return remedio;
    }

    /**
     * Must be called before the fragment resumes for the record to appear, because onResume is
     * where the views are filled.
     */
    public void setRemedio(RemedioDTO.RemedioRetornoDTO remedio) {
        this.remedio = remedio;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved under "remedio", the key read back in onCreateView. The DTO must be Parcelable for
        // putParcelable.
        outState.putParcelable("remedio", remedio);
        super.onSaveInstanceState(outState);
    }
}
