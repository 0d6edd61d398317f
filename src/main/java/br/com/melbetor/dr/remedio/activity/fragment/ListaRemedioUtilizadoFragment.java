/*
 * Lists the medicines the user has registered, read from Realm, and handles each row action the
 * adapter reports back through its listener: open details fetched from a web service, stop or
 * restart reminders, toggle the alarm sound, add a photo, or delete the record.
 * consultarRemediosUtilizados is the one place that reloads the list and rebuilds the adapter, and
 * it runs on resume, after a delete, after a photo is saved and through the static listener. Row
 * edits look the record up again by barcode inside a Realm transaction instead of editing the list
 * item. Adding a photo is a two-step flow: the chosen row is stored in a field, and the later
 * camera or gallery result is written onto that record.
 */
package br.com.melbetor.dr.remedio.activity.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.melbetor.dr.remedio.R;
import br.com.melbetor.dr.remedio.activity.adapter.RemedioUtilizadoAdapter;
import br.com.melbetor.dr.remedio.activity.domain.HorasRemedio;
import br.com.melbetor.dr.remedio.activity.domain.RemedioUtilizado;
import br.com.melbetor.dr.remedio.activity.dto.RemedioDTO;
import br.com.melbetor.dr.remedio.activity.http.ITCUServices;
import br.com.melbetor.dr.remedio.activity.util.AlarmUtil;
import br.com.melbetor.dr.remedio.activity.util.RealmUtil;
import br.com.melbetor.dr.remedio.activity.util.Util;
import br.com.melbetor.dr.remedio.activity.util.WebServiceUtil;

import cn.pedant.SweetAlert.SweetAlertDialog;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.Response;

/**
 * Utilizado para exibir os remédios adicionados pelo usuario
 */
public class ListaRemedioUtilizadoFragment extends BaseFragment implements RemedioUtilizadoAdapter.OnclickRemedioUtilizadoListener {
    /**
     * Tag string built from the class's simple name.
     */
    public static final String TAG = ListaRemedioUtilizadoFragment.class.getSimpleName();

    //Reposanvel em atualizar a lista de modo programatico
    public static RemedioUtilizadoListener remedioUtilizadoListener;

    private RecyclerView remediosRecyclerView;
    private LinearLayoutManager layoutManager;

    //Exibido quando nao ha remedios na lista
    private View layoutListaVazia;

    /**
     * Holds either the live RealmResults from the last query or the list restored from saved
     * state. Access goes through getListaremedios so it is never null.
     */
    private List<RemedioUtilizado> listaremedios;

    //Loading de conexão
    private SweetAlertDialog loading;

    //Caso o usuario deseje colocar foto no registro, alerta a ser exibido
    private SweetAlertDialog dialogAddFoto;
    //Registro a ser atualizado posterior a selecao da foto
    private RemedioUtilizado remedioUtilizadoAddFoto;

    /**
     * Each new instance replaces the static listener. Calls to atualizarLista then reload
     * whichever fragment was constructed most recently.
     */
    public ListaRemedioUtilizadoFragment() {
        remedioUtilizadoListener = new RemedioUtilizadoListener() {
            @Override
            public void atualizarLista() {
                consultarRemediosUtilizados();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeps this fragment instance across configuration changes, so fields such as
        // remedioUtilizadoAddFoto survive a rotation.
        setRetainInstance(true);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.lista_remedios_utilizado, container, false);


        // A list is only saved when it was non-empty, so on restore this can still leave the field
        // null.
        if (savedInstanceState != null) {
            listaremedios = savedInstanceState.getParcelableArrayList("listaremedios");
        }

        remediosRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(getActivity());
        layoutListaVazia = view.findViewById(R.id.layout_lista_vazia);
        remediosRecyclerView.setLayoutManager(layoutManager);
        // This first adapter may get a null or restored list. onResume replaces it with a fresh
        // adapter built from the Realm query.
        RemedioUtilizadoAdapter adapter = new RemedioUtilizadoAdapter(listaremedios, getContext(), this);
        remediosRecyclerView.setAdapter(adapter);

        // Non-cancelable progress dialog. Every branch of the web-service callback in
        // exibirRemedio hides it.
        loading = new SweetAlertDialog(getContext(), SweetAlertDialog.PROGRESS_TYPE);
        loading.getProgressHelper().setBarColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
        loading.setTitleText("Carregando...");
        loading.setCancelable(false);

        // In this dialog, confirm opens the camera flow and cancel opens the gallery flow. Both
        // first check permissions.
        dialogAddFoto = new SweetAlertDialog(getContext(), SweetAlertDialog.NORMAL_TYPE)
                .setTitleText("Foto da Remédio")
                .setContentText("Escolha")
                .setConfirmText("CÂMERA")
                .setCancelText("GALERIA")
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        dispatchTakePictureIntent();
                        sweetAlertDialog.dismiss();

                    }
                })
                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        dispatchOpenGaleryIntent();
                        sweetAlertDialog.dismiss();
                    }
                });


        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
        consultarRemediosUtilizados();
    }

    /**
     * Metodo responsavel por consultar todos os remedios que fora registrados pelo usuario
     */
    private void consultarRemediosUtilizados() {
        Realm realm = RealmUtil.getRealmInstance();

        // Only records with a non-null periodo are listed, so records saved without one never
        // appear.
        RealmResults<RemedioUtilizado> query = realm.where(RemedioUtilizado.class).isNotNull("periodo").findAll();
        query.load();
        // The field is replaced by the live query result. Index lookups in the click handlers
        // therefore read the same records the adapter shows.
        listaremedios = query;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // An empty result hides the list (INVISIBLE, so it keeps its space) and shows the
                // empty-state layout instead.
                if(listaremedios.size() > 0) {
                    remediosRecyclerView.setVisibility(View.VISIBLE);
                    layoutListaVazia.setVisibility(View.GONE);
                } else {
                    remediosRecyclerView.setVisibility(View.INVISIBLE);
                    layoutListaVazia.setVisibility(View.VISIBLE);
                }

                // A new adapter is built on each reload instead of notifying the old one.
                RemedioUtilizadoAdapter adapter = new RemedioUtilizadoAdapter(listaremedios, getContext(), ListaRemedioUtilizadoFragment.this);
                remediosRecyclerView.setAdapter(adapter);
            }
        });
    }

    /**
     * Responsavel por buscar o remedio nas bases da web
     * @param position
     * @param view
     */
    @Override
    public void clickRemedio(int position, View view) {
        // The position comes from the adapter and indexes the current list. Only the barcode is
        // passed on, to fetch details remotely.
        RemedioUtilizado remedioUtilizado = getListaremedios().get(position);
        exibirRemedio(remedioUtilizado.getCodigoBarra());
    }

    /**
     * Cancel as notificações e define o status para cancel
     * @param position
     * @param view
     */
    @Override
    public void clickStopAlarm(int position, View view) {
        // Alarms are cancelled before the stored status changes. cancelarNotificacao reads periodo
        // and horasRemedio from this record to work out which alarm ids to cancel.
        RemedioUtilizado remedioUtilizado = getListaremedios().get(position);

        //Cancela a notificacao e o alarme
        cancelarNotificacao(getContext(), remedioUtilizado);
        Realm realm = RealmUtil.getRealmInstance();
        realm.beginTransaction();
        // The record is fetched again by barcode inside the transaction, and its status is set to
        // "C". The list is not reloaded here.
        RemedioUtilizado remedioSelecionado  = realm.where(RemedioUtilizado.class).equalTo("codigoBarra", remedioUtilizado.getCodigoBarra()).findFirst();
        remedioSelecionado.setStatus("C");
        realm.commitTransaction();

    }

    /**
     * Agenda as notificações e atualiza o status
     * @param position
     * @param view
     */
    @Override
    public void clickPlayPauseAlarm(int position, View view) {
        RemedioUtilizado remedioUtilizado = getListaremedios().get(position);

        // Reschedules through the registration fragment's static helper, then stores status "I" on
        // the same record, found by barcode.
        CadastroRemedioUtilizadoFragment.agendarNotificacoes(getContext(), remedioUtilizado);
        Realm realm = RealmUtil.getRealmInstance();
        realm.beginTransaction();
        RemedioUtilizado remedioSelecionado  = realm.where(RemedioUtilizado.class).equalTo("codigoBarra", remedioUtilizado.getCodigoBarra()).findFirst();
        remedioSelecionado.setStatus("I");
        realm.commitTransaction();
    }

    /**
     * Ira atualizar o registro com a nova foto
     * @param position
     * @param view
     */
    @Override
    public void clickAddFotoRemedio(int position, View view) {
        // The selected row is remembered here, before the dialog opens, because
        // atualizarFotoRemedio later finds the record to update by this row's barcode.
        remedioUtilizadoAddFoto = getListaremedios().get(position);
        dialogAddFoto.show();

    }

    /**
     * Utilizado para defenis se o sino soara
     * @param position
     * @param tocarAlarm
     */
    @Override
    public void ativarDesativarAlarmeSonoro(final int position, final boolean tocarAlarm) {
        // Only the tocarAlarme flag changes. Scheduled alarms are left as they are.
        RemedioUtilizado remedioUtilizado = getListaremedios().get(position);
        Realm realm = RealmUtil.getRealmInstance();
        realm.beginTransaction();
        RemedioUtilizado remedioSelecionado  = realm.where(RemedioUtilizado.class).equalTo("codigoBarra", remedioUtilizado.getCodigoBarra()).findFirst();
        remedioSelecionado.setTocarAlarme(tocarAlarm);
        realm.commitTransaction();
    }

    /**
     *  Caso o usuario queira fazer a exclusão do registro
     * @param position
     * @param v
     */
    @Override
    public void longClickRemedio(final int position, View v) {
        // The row is captured as final so the confirm callback can use it after the dialog
        // returns.
        final RemedioUtilizado remedioUtilizado = getListaremedios().get(position);
        new SweetAlertDialog(getContext(), SweetAlertDialog.WARNING_TYPE)
                .setTitleText("Excluir")
                .setContentText("Deseja excluir o remédio " + remedioUtilizado.getNome() + "?")
                .setConfirmText("SIM")
                .setCancelText("NÃO")
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        Realm realm = RealmUtil.getRealmInstance();
                        // Alarms are cancelled while the record still exists, since the alarm ids
                        // come from its barcode and hours.
                        cancelarNotificacao(getContext(), remedioUtilizado);
                        realm.beginTransaction();
                        RemedioUtilizado remedioSelecionado = realm.where(RemedioUtilizado.class).equalTo("codigoBarra", remedioUtilizado.getCodigoBarra()).findFirst();
                        remedioSelecionado.deleteFromRealm();
                        realm.commitTransaction();
                        // Reloading after the commit rebuilds the adapter, so the deleted row
                        // disappears.
                        consultarRemediosUtilizados();
                        sweetAlertDialog.dismissWithAnimation();
                    }
                }).setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                sweetAlertDialog.dismissWithAnimation();
            }
        }).show();
    }

    /**
     * Cancela a chamada programada sendo assim nao ira aparecer a notificação perante ao horario
     * @param remedioUtilizado
     */
    public static void cancelarNotificacao(Context context, RemedioUtilizado remedioUtilizado) {
        // Alarm ids come from the trimmed barcode parsed as a long and cut to int. For example, "
        // 42 " becomes 42. A non-numeric barcode makes Long.valueOf throw NumberFormatException.
        // Values above the int range keep only their low 32 bits.
        Integer idNotificacao = Long.valueOf(remedioUtilizado.getCodigoBarra().trim()).intValue();
        // With periodo "FR", one alarm was registered per HorasRemedio entry, using consecutive
        // ids. Every other periodo uses a single alarm at the base id.
        if (remedioUtilizado.getPeriodo().equals("FR")) {
            int idComplementar = 0;
            // For a base id of 42 and three hours, this cancels ids 42, 43 and 44. The intent
            // action must match the one used when scheduling, or the cancel will not find those
            // alarms.
            for (HorasRemedio remedio : remedioUtilizado.getHorasRemedio()) {
                Intent intent = new Intent("br.com.melbetor.dr.remedio.LEMBRETE_REMEDIO");
                AlarmUtil.cancelar(context, intent, idNotificacao + idComplementar);
                idComplementar++;
            }
        } else {
            Intent intent = new Intent("br.com.melbetor.dr.remedio.LEMBRETE_REMEDIO");
            AlarmUtil.cancelar(context, intent, idNotificacao);
        }
    }

    /**
     * Lazily creates an empty list, so the click handlers and callers never get null.
     */
    public List<RemedioUtilizado> getListaremedios() {
        if (listaremedios == null) {
            listaremedios = new ArrayList();
        }
        return listaremedios;
    }

    public void setListaremedios(List<RemedioUtilizado> listaremedios) {
        this.listaremedios = listaremedios;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The items are copied into an ArrayList because putParcelableArrayList needs that type,
        // while the field may hold RealmResults. An empty or null list saves nothing.
        if (listaremedios != null && !listaremedios.isEmpty()) {
            List<RemedioUtilizado> lista = new ArrayList<RemedioUtilizado>();
            lista.addAll(listaremedios);
            outState.putParcelableArrayList("listaremedios", (ArrayList) lista);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Utilizado para buscar o remedio na API
     * @param codBarra
     */
    private void exibirRemedio(String codBarra) {
        //Loading
        loading.show();
        //Processamento de dados
        WebServiceUtil webServiceUtil = new WebServiceUtil("http://mobile-aceite.tcu.gov.br/");
        ITCUServices services = webServiceUtil.createService(ITCUServices.class);
        // The request is asynchronous. The callback runs after the server answers, and the dialog
        // stays up until then.
        services.consultarRemediosPorCodigoBarras(codBarra).enqueue(new Callback<List<RemedioDTO.RemedioRetornoDTO>>() {
            @Override
            public void onResponse(Response<List<RemedioDTO.RemedioRetornoDTO>> response) {
                // On success, only the first result is used. An empty or null body closes the
                // loading dialog without any message.
                if (response.isSuccess()) {
                    List<RemedioDTO.RemedioRetornoDTO> listaPagina = response.body();
                    if (listaPagina != null && !listaPagina.isEmpty()) {
                        RemedioFragment remedioFragment = new RemedioFragment();
                        remedioFragment.setRemedio(listaPagina.get(0));
                        getMainMobileActivity().adicionarFragment(remedioFragment, "RemedioFragment");
                    }


                } else {
                    new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                            .setTitleText("Erro")
                            .setContentText("Não foi possivel conectar ao servidor\n Tente mais tarde")
                            .setConfirmText("OK").show();
                }
                // Hides the loading dialog in both branches above, so the non-cancelable dialog
                // does not stay stuck.
                loading.hide();
            }

            @Override
            public void onFailure(Throwable t) {
                // Network failures, with no response at all, are logged and reported as a missing
                // data connection.
                Log.v("ERRO_WEB_SERVICE", t.toString());
                new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                        .setTitleText("Erro")
                        .setContentText("Sem conexão de dados")
                        .setConfirmText("OK").show();
                loading.hide();
            }
        });
    }


    ///
    //Eventos responsavels por referonavle pelo evento do botao 'camera de selfie do remedio'
    ////

    protected void iniciarCameraFoto() {
        // Request code 100 marks the camera, both here and in the permission callback.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Launches only if some activity can handle image capture. Otherwise nothing happens.
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivityForResult(takePictureIntent, 100);
        }

    }

    protected void dispatchTakePictureIntent() {
        // The camera opens right away only when access is already granted. Otherwise the
        // permission result arrives in onRequestPermissionsResult with code 100.
        if (verificarAcessoFuncionalidade(100, Manifest.permission.CAMERA)) {
            iniciarCameraFoto();
        }

    }

    /**
     * Responsalvel por iniciar a galera de imagens afim do usuario escolher a imagem de exibição
     */
    protected void iniciarGaleriaFoto() {
        // Request code 200 marks the gallery in both onActivityResult and
        // onRequestPermissionsResult.
        Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(i, 200);
    }

    /**
     * Valida a entrada de acesso a galera de fotos
     */
    protected void dispatchOpenGaleryIntent() {
        // Both storage permissions are checked under request code 200 before the gallery opens.
        String[] permissoes = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (verificarAcessoFuncionalidade(200, permissoes)) {
            iniciarGaleriaFoto();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        //Camera
        if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // The camera returns only a small thumbnail Bitmap in the "data" extra. That
                // thumbnail is what gets stored.
                Bitmap imageBitmap = (Bitmap) data.getExtras().get("data");
                atualizarFotoRemedio(imageBitmap);
            }
        }
        //Galeria
        if (requestCode == 200) {

            if (resultCode == Activity.RESULT_OK && data != null) {
                // Gallery images are decoded from the returned URI. If decoding yields null, the
                // method returns and the record keeps its old photo.
                Bitmap imagemRemedio = Util.decodificarImagem(getActivity(), data.getData());
                if (imagemRemedio == null) {
                    return;
                }
                // Scales to exactly 300x200 without filtering, whatever the source aspect ratio,
                // which keeps the stored Base64 string small.
                imagemRemedio = Bitmap.createScaledBitmap(imagemRemedio, 300, 200, false);
                atualizarFotoRemedio(imagemRemedio);

            }
        }

    }

    /**
     * Atualiza o registro passado pelo usuario atravez da imagem passada
     * @param bitmap
     */
    private void atualizarFotoRemedio(Bitmap bitmap) {
        Realm realm = RealmUtil.getRealmInstance();
        // Uses the row saved by clickAddFotoRemedio. This relies on that click having happened
        // before the camera or gallery result arrives.
        RemedioUtilizado remedioUtilizado = realm.where(RemedioUtilizado.class).equalTo("codigoBarra",remedioUtilizadoAddFoto.getCodigoBarra()).findFirst();
        realm.beginTransaction();
        // The image is stored as Base64 PNG text. PNG is lossless, so the quality value of 100 has
        // no effect.
        remedioUtilizado.setFotoRemedioBase64(Util.BitmapToBase64(bitmap, Bitmap.CompressFormat.PNG, 100));
        realm.commitTransaction();

        // Reloads so the row shows the new photo.
        consultarRemediosUtilizados();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        //Para camera
        if (requestCode == 100 && !isPermissaoOk(grantResults)) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    iniciarCameraFoto();
                }
            });

        }
        //Para Galeria
        if (requestCode == 200 && !isPermissaoOk(grantResults)) {

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    iniciarGaleriaFoto();
                }
            });
        }

    }

    /**
     * Utilizado pelo manipulador da lista para atualizar a lista
     */
    public interface RemedioUtilizadoListener {

        /**
         * The fragment's constructor implements this by reloading the Realm query and rebuilding
         * the adapter.
         */
        public void atualizarLista();

    }


}
