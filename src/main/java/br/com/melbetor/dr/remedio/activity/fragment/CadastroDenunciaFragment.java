/*
 * Screen for reporting the price a pharmacy charged for the medicine held in remedioDTO, which
 * must be set before the fragment resumes. The user picks the pharmacy's spot on a separate map
 * fragment that reports back through clickMap. The user adds a photo from the camera or gallery
 * and fills in name, phone and price. Publishing validates these, pushes a RemedioDenuncia to the
 * Firebase database and sends a push notification, uploading the photo first when there is one. A
 * GoogleApiClient connected between onStart and onStop feeds location fixes that centre the map
 * until a place is chosen. Permission requests use codes 1, 2, 100 and 200, and 100 and 200 also
 * serve as activity-result codes for the camera and gallery.
 */
package br.com.melbetor.dr.remedio.activity.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.concretesolutions.canarinho.watcher.MascaraNumericaTextWatcher;
import br.com.melbetor.dr.remedio.R;
import br.com.melbetor.dr.remedio.activity.domain.RemedioDenuncia;
import br.com.melbetor.dr.remedio.activity.dto.RemedioDTO;
import br.com.melbetor.dr.remedio.activity.util.FireBaseUtil;
import br.com.melbetor.dr.remedio.activity.util.MaskMonetaria;
import br.com.melbetor.dr.remedio.activity.util.NotificacaoUtil;
import br.com.melbetor.dr.remedio.activity.util.Util;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.util.Calendar;
import java.util.Map;

public class CadastroDenunciaFragment extends BaseFragment implements OnMapReadyCallback, MapaFarmaciaFragment.OnMapaListener, LocationListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener{

    /**
     * Null until onMapReady runs, so every use of it below checks for null first.
     */
    private GoogleMap map;
    private GoogleApiClient googleApiClient;

    private FloatingActionButton addLocalFab;
    private CardView addFotoCardView;
    private TextView nomeRemedioTextView;
    private ImageView infoPmcImageView;
    private TextView pmcMinimoTextView;
    private TextView pmcMaximoTextView;
    private EditText nomeFarmaciaEditText;
    private EditText telefoneEditText;
    private EditText valorEditText;
    private Button publicarButton;
    private ImageView farmaciaImageView;
    private SweetAlertDialog dialogAddFoto;

    /**
     * Set only by clickMap; null means no place was chosen, which validarCamposObrigatorios
     * rejects before publishing reads it.
     */
    private LatLng latLngFarmacia;
    /**
     * PNG of the chosen photo as Base64, or null when there is none; null makes
     * iniciarAlertaPushNotification use the fixed default image URL instead of uploading.
     */
    private String fotofarmaciaBase64;
    private RemedioDTO.RemedioRetornoDTO remedioDTO;
    /**
     * True once clickMap has run; while false, onMapReady and onLocationChanged recentre the
     * camera on the device's position.
     */
    private Boolean isLocalEscolhido;
    public static final String TAG = "CadastroDenunciaFragment";

    /**
     * Passed to verificarAcessoFuncionalidade and matched again in onRequestPermissionsResult to
     * finish setting up the map.
     */
    public static final int CODIGO_PERMISSAO_MAPA = 1;

    String[] permissoesMapa = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The retained instance keeps its fields across configuration changes, which is why the
        // client below is built only when still null.
        setRetainInstance(true);
        View view = inflater.inflate(R.layout.denunciar_farmacia_fragment, container, false);

        // Restores what onSaveInstanceState wrote under the same keys; the cast assumes the stored
        // object is a RemedioRetornoDTO.
        if (savedInstanceState != null) {
            remedioDTO = (RemedioDTO.RemedioRetornoDTO) savedInstanceState.getSerializable("remedioDTO");
            isLocalEscolhido = savedInstanceState.getBoolean("isLocalEscolhido", false);
            latLngFarmacia = savedInstanceState.getParcelable("latLngFarmacia");
            fotofarmaciaBase64 = savedInstanceState.getString("fotofarmaciaBase64");
        }

        addLocalFab = (FloatingActionButton) view.findViewById(R.id.add_local_fab);
        nomeRemedioTextView = (TextView) view.findViewById(R.id.nome_remedio);
        infoPmcImageView = (ImageView) view.findViewById(R.id.img_info_pmc);
        pmcMaximoTextView = (TextView) view.findViewById(R.id.pmc_maximo);
        pmcMinimoTextView = (TextView) view.findViewById(R.id.pmc_minimo);
        nomeFarmaciaEditText = (EditText) view.findViewById(R.id.nome_farmacia);
        telefoneEditText = (EditText) view.findViewById(R.id.telefone_farmacia);
        valorEditText = (EditText) view.findViewById(R.id.valor_remedio);
        farmaciaImageView = (ImageView) view.findViewById(R.id.img_farmacia);
        addFotoCardView = (CardView) view.findViewById(R.id.card_view_foto);
        publicarButton = (Button) view.findViewById(R.id.bt_publicar_denuncia);

        // Each # takes one digit, so a full number such as (11) 123456789 is 14 characters long,
        // which the length check in validarCamposObrigatorios relies on.
        telefoneEditText.addTextChangedListener(new MascaraNumericaTextWatcher("(##) #########"));
        // The price shows in the mask's format; publishing drops its first two characters before
        // converting.
        valorEditText.addTextChangedListener(new MaskMonetaria(valorEditText));

        // Confirm opens the camera and cancel opens the gallery; each handler starts its flow and
        // then dismisses the dialog.
        dialogAddFoto = new SweetAlertDialog(getContext(), SweetAlertDialog.NORMAL_TYPE)
                .setTitleText("Foto da Farmácia")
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
        dialogAddFoto.setCancelable(true);

        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(getContext())
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }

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

        // The new map fragment gets this fragment as its listener, so the place tapped there
        // arrives in clickMap.
        addLocalFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                MapaFarmaciaFragment mapaFarmaciaFragment = new MapaFarmaciaFragment();
                mapaFarmaciaFragment.setOnMapaListener(CadastroDenunciaFragment.this);
                getMainMobileActivity().adicionarFragment(mapaFarmaciaFragment, "MapaFarmaciaFragment");
            }
        });

        addFotoCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogAddFoto.show();
            }
        });

        publicarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // When validation fails it has already shown the alert, so nothing is written and
                // the screen stays open.
                if(validarCamposObrigatorios()) {

                    RemedioDenuncia denuncia = new RemedioDenuncia();
                    denuncia.setNomeRemedio(remedioDTO.getProduto());
                    denuncia.setLaboratorio(remedioDTO.getLaboratorio());
                    denuncia.setPrincipioAtivo(remedioDTO.getPrincipioAtivo());
                    denuncia.setClasse(remedioDTO.getClasseTerapeutica());
                    denuncia.setCodigoBarra(remedioDTO.getCodBarraEan());
                    denuncia.setDescricao(remedioDTO.getApresentacao());
                    // The PMC bounds are stored as formatted strings, while the charged value
                    // below is converted to a number.
                    denuncia.setValorPmcMaximo(Util.formataMoeda(remedioDTO.getPrecoMaximoPmc()));
                    denuncia.setValorPmcMinimo(Util.formataMoeda(remedioDTO.getPrecoMinimoPmc()));
                    // Safe to read here because validation refuses a null latLngFarmacia.
                    denuncia.setLatFarmacia(latLngFarmacia.latitude);
                    denuncia.setLngFarmacia(latLngFarmacia.longitude);
                    denuncia.setNomeFarmacia(nomeFarmaciaEditText.getText().toString());
                    denuncia.setTelefoneFarmacia(telefoneEditText.getText().toString());

                    // Drops the first two characters the price mask puts before the amount, then
                    // hands the rest to Util.converteMoeda.
                    String valor = valorEditText.getText().toString().substring(2);
                    denuncia.setValorCobrado(Util.converteMoeda(valor));

                    denuncia.setFotoFarmacia64(fotofarmaciaBase64);

                    Calendar hoje = Calendar.getInstance();
                    denuncia.setAnoDenuncia(hoje.get(Calendar.YEAR));
                    // Calendar.MONTH counts from 0, so a report made in March stores 2.
                    denuncia.setMesDenuncia(hoje.get(Calendar.MONTH));
                    denuncia.setDiaDenuncia(hoje.get(Calendar.DAY_OF_MONTH));

                    DatabaseReference denunciaFire = FireBaseUtil.getInstance().getDenunciaFarmacias();
                    // push() adds a child under a newly generated unique key, so each report is a
                    // separate entry and none overwrites another.
                    denunciaFire.push().setValue(denuncia);

                    // Runs right after the write is started and does not wait for it to finish.
                    iniciarAlertaPushNotification(denuncia, fotofarmaciaBase64);

                    new SweetAlertDialog(getContext(), SweetAlertDialog.SUCCESS_TYPE)
                            .setTitleText("Sucesso")
                            .setContentText("A denúncia foi publicada com sucesso!")
                            .setConfirmText("OK")
                            .show();

                    // Leaves the screen at once; the success dialog is shown over whatever screen
                    // comes back.
                    getFragmentManager().popBackStack();
                }
            }
        });

        // Each new view starts with no place marked as chosen, so location fixes move the camera
        // until clickMap runs; latLngFarmacia itself is not cleared.
        isLocalEscolhido = false;

        return view;
    }

    /**
     * With a photo, the notification waits for the upload and uses its download URL; without one,
     * it is sent at once with a fixed default image URL.
     */
    private void iniciarAlertaPushNotification(RemedioDenuncia remedioDenuncia, String fotofarmaciaBase64) {

        if (fotofarmaciaBase64 != null) {
            uploadFotoFarmaciaComPush(remedioDenuncia, Util.StringBase64ToBitmap(fotofarmaciaBase64));
        } else {

            criarNotificacaoPush(remedioDenuncia,"https://firebasestorage.googleapis.com/v0/b/app-bucket.example/o/DENUNCIAS%2FFARMACIAS%2Fdenuncia_farmacia.png?alt=media&token=YOUR_DOWNLOAD_TOKEN", null);

        }
    }

    /**
     * Stores the photo at DENUNCIAS/FARMACIAS/<pharmacy name>.png. Only a successful upload
     * triggers the notification; a failure is logged and no notification is sent.
     */
    private void uploadFotoFarmaciaComPush(final RemedioDenuncia remedioDenuncia, Bitmap foto) {

        StorageReference rootStorage = FirebaseStorage.getInstance().getReferenceFromUrl("gs://app-bucket.example");
        StorageReference farmaciasReference = rootStorage.child("DENUNCIAS/FARMACIAS");
        StorageReference farmaciaDenunciaRef = farmaciasReference.child(nomeFarmaciaEditText.getText().toString() + ".png");

        StorageMetadata metadata = new StorageMetadata.Builder()
                .setContentType("image/png")
                .build();

        // The Base64 string was decoded back to a Bitmap by the caller and is turned into bytes
        // here for putBytes.
        byte[] fotoFarmaciaByte = Util.BitmapToByte(foto);
        UploadTask uploadTask = farmaciaDenunciaRef.putBytes(fotoFarmaciaByte, metadata);

        uploadTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {

                Log.v("PUSH", exception.toString());
            }
        }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {

                Log.v("PUSH", "Sucesso Upload Foto farmácia");
                // The download URL of the uploaded file becomes the notification image.
                String url = taskSnapshot.getDownloadUrl().toString();
                criarNotificacaoPush(remedioDenuncia, url, null);
            }
        });
    }

    /**
     * Both callers pass null for parametros, which goes unchanged to NotificacaoUtil.
     */
    private void criarNotificacaoPush(RemedioDenuncia remedioDenuncia, String url, Map<String, String> parametros) {

        NotificacaoUtil.enviarPushNotification(
                "Nova Denúncia Realizada",
                "Fique de olho na " + remedioDenuncia.getNomeFarmacia(),
                url,
                parametros);
    }

    /**
     * Checks every field instead of stopping at the first problem. Each failure adds its line to
     * one message, so the user sees all problems in a single alert.
     */
    private Boolean validarCamposObrigatorios() {

        Boolean isOk = true;
        StringBuilder msg = new StringBuilder();

        if (latLngFarmacia == null) {
            msg.append("Falta selecionar no mapa a Farmácia");
            msg.append("\n \n");
            isOk = false;
        }
        if (nomeFarmaciaEditText.getText() == null || nomeFarmaciaEditText.getText().toString().trim().isEmpty()) {
            msg.append("O nome da farmácia é obrigatório");
            msg.append("\n \n");
            isOk = false;
        }
        if (telefoneEditText.getText() == null || telefoneEditText.getText().toString().trim().isEmpty()) {
            msg.append("O telefone da farmácia é obrigatório");
            msg.append("\n \n");
            isOk = false;
        } else if (telefoneEditText.getText().length() < 13) {
            msg.append("O telefone da farmácia é inválido");
            msg.append("\n \n");
            isOk = false;
        }
        if (valorEditText.getText() == null || valorEditText.getText().toString().trim().isEmpty()) {
            msg.append("O valor cobrado pela farmácia é obrigatório");
            msg.append("\n \n");
            isOk = false;
        }
        if (!isOk) {
            new SweetAlertDialog(getContext(), SweetAlertDialog.WARNING_TYPE)
                    .setTitleText("Alerta")
                    .setContentText(msg.toString())
                    .setConfirmText("OK")
                    .show();
        }

        return isOk;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        map = googleMap;

        // The last fix can only be read once the client has connected, and getLastLocation returns
        // null when no fix is known yet; the camera then stays put until onLocationChanged moves it.
        Location l = googleApiClient.isConnected() ? LocationServices.FusedLocationApi.getLastLocation(googleApiClient) : null;

        // A place picked by the user takes priority over the device's position, so the camera is
        // left alone once one is chosen.
        if (l != null && !isLocalEscolhido) {
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(l.getLatitude(), l.getLongitude()), 16);
            map.animateCamera(cameraUpdate);
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // The map is set up here only when location permissions are already granted. Otherwise the
        // permission result for code 1 calls getMapAsync once they are granted.
        if (verificarAcessoFuncionalidade(CODIGO_PERMISSAO_MAPA, permissoesMapa)) {
            sincronizarMapa();
        }

        // remedioDTO must already be set through setRemedioDTO or restored from the saved state,
        // since it is read here without a null check.
        nomeRemedioTextView.setText(remedioDTO.getProduto());
        pmcMinimoTextView.setText("R$ " + Util.formataMoeda(remedioDTO.getPrecoMinimoPmc()));
        pmcMaximoTextView.setText("R$ " + Util.formataMoeda(remedioDTO.getPrecoMaximoPmc()));
    }

    /**
     * The map fragment is found by the R.id.map id in this fragment's layout; getMapAsync later
     * calls onMapReady with the map.
     */
    private void sincronizarMapa() {

        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    public RemedioDTO.RemedioRetornoDTO getRemedioDTO() {
        return remedioDTO;
    }

    public void setRemedioDTO(RemedioDTO.RemedioRetornoDTO remedioDTO) {
        this.remedioDTO = remedioDTO;
    }

    @Override
    public void clickMap(LatLng latLng) {

        // Stored before touching the map, so the choice counts for publishing even when the map is
        // not ready.
        latLngFarmacia = latLng;

        // map is null until onMapReady runs, which waits for the location permissions; the place
        // picked is kept all the same.
        if (map != null) {
            // Clearing first removes any earlier marker, so only the latest choice is shown.
            map.clear();
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(latLng);
            markerOptions.draggable(false);
            map.addMarker(markerOptions);

            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(latLng)
                    .bearing(0)
                    .tilt(0)
                    .zoom(16)
                    .build();

            CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
            // moveCamera jumps straight to the spot, unlike the animated moves that follow
            // location fixes.
            map.moveCamera(cameraUpdate);
        }

        // From here on, location fixes no longer move the camera.
        isLocalEscolhido = true;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Connecting leads to onConnected, which starts the location updates.
        googleApiClient.connect();
    }

    @Override
    public void onStop() {

        // Updates are removed before disconnecting because removeLocationUpdates is only called
        // while the client is connected.
        this.stopLocationUpdate();

        googleApiClient.disconnect();
        super.onStop();
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {

        Log.e(getString(R.string.app_name), " MAPA CONECTADO");
        // Location updates need a connected client, so they start only from this callback.
        this.startLocationUpdate();
    }

    @Override
    public void onConnectionSuspended(int cause) {

        Log.e(getString(R.string.app_name), "CONEXÃO SUSPENSA");
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

        Log.e(getString(R.string.app_name), " MAPA FALHA CONEXÃO");
    }

    @Override
    public void onLocationChanged(Location location) {

        // A fix moves the camera only while no place is chosen and the map is ready; a fix that
        // arrives before onMapReady is dropped.
        if (location != null && !isLocalEscolhido && map != null) {

            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 16);
            map.animateCamera(cameraUpdate);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // An empty answer is a cancelled request, as when another request is still open.
        if (requestCode == CODIGO_PERMISSAO_MAPA && grantResults.length > 0 && !isPermissaoOk(grantResults)) {
            SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
            mapFragment.getMapAsync(this);
        }

        // Code 2 comes from startLocationUpdate, which is run again here to register the location
        // request.
        if (requestCode == 2 && grantResults.length > 0 && !isPermissaoOk(grantResults)) {
            this.startLocationUpdate();
        }

        // Code 100 comes from dispatchTakePictureIntent, and the camera is opened on the UI
        // thread.
        if (requestCode == 100 && !isPermissaoOk(grantResults)) {

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    iniciarCameraFoto();
                }
            });
        }

        // Code 200 comes from dispatchOpenGaleryIntent, and the gallery picker is opened on the UI
        // thread.
        if (requestCode == 200 && !isPermissaoOk(grantResults)) {

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    iniciarGaleriaFoto();
                }
            });
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Without an output file, ACTION_IMAGE_CAPTURE returns a small Bitmap in the "data" extra;
        // a cancelled capture leaves the earlier photo in place.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK && data != null) {
            Bitmap imageBitmap = (Bitmap) data.getExtras().get("data");

            fotofarmaciaBase64 = Util.BitmapToBase64(imageBitmap, Bitmap.CompressFormat.PNG, 100);
            farmaciaImageView.setImageBitmap(imageBitmap);
            farmaciaImageView.setVisibility(View.VISIBLE);
        }

        // A gallery pick gives a content Uri; a null decode returns early and keeps any earlier
        // photo.
        if (requestCode == 200 && resultCode == Activity.RESULT_OK && data != null) {
            Bitmap imagemFarmacia = Util.decodificarImagem(getActivity(), data.getData());
            if (imagemFarmacia == null) {
                return;
            }
            // Every gallery image is forced to 300 by 200 pixels without filtering, whatever its
            // shape, which keeps the Base64 string small.
            imagemFarmacia = Bitmap.createScaledBitmap(imagemFarmacia, 300, 200, false);

            fotofarmaciaBase64 = Util.BitmapToBase64(imagemFarmacia, Bitmap.CompressFormat.PNG, 100);
            farmaciaImageView.setImageBitmap(imagemFarmacia);
            farmaciaImageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing when the client was never connected or is already disconnected.
     */
    private void stopLocationUpdate() {

        if (googleApiClient != null && googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
        }
    }

    private void startLocationUpdate() {

        try {
            // Asks for the location permissions under code 2 when they are missing, so the request
            // is only made once they are granted.
            if (verificarAcessoFuncionalidade(2, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) {

                LocationRequest locationRequest = new LocationRequest();
                // Asks for a fix every 3 seconds, but accepts one as often as every second when
                // other apps request faster.
                locationRequest.setInterval(3000);
                locationRequest.setFastestInterval(1000);
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
            }

        } catch (SecurityException ex) {
            Log.e(getString(R.string.app_name), ex.getLocalizedMessage());
        }
    }

    protected void iniciarCameraFoto() {

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // When no app can take pictures, resolveActivity returns null and the tap does nothing.
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivityForResult(takePictureIntent, 100);
        }
    }


    protected void dispatchTakePictureIntent() {

        // When the camera permission is missing, the request goes out under code 100 and
        // onRequestPermissionsResult continues the flow.
        if (verificarAcessoFuncionalidade(100, Manifest.permission.CAMERA)) {
            iniciarCameraFoto();
        }
    }

    protected void iniciarGaleriaFoto() {

        Intent i = new Intent(
                Intent.ACTION_PICK,
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        startActivityForResult(i, 200);
    }

    protected void dispatchOpenGaleryIntent() {

        String[] permissoes = new String[2];
        permissoes[0] = Manifest.permission.READ_EXTERNAL_STORAGE;
        permissoes[1] = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        // When storage permissions are missing, the request goes out under code 200 and
        // onRequestPermissionsResult opens the gallery.
        if (verificarAcessoFuncionalidade(200, permissoes)) {
            iniciarGaleriaFoto();
        }
    }

    /**
     * Saves the same four values that onCreateView restores; the photo travels as its full Base64
     * string inside the bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        outState.putSerializable("remedioDTO", remedioDTO);
        outState.putBoolean("isLocalEscolhido", isLocalEscolhido);
        outState.putParcelable("latLngFarmacia", latLngFarmacia);
        outState.putString("fotofarmaciaBase64", fotofarmaciaBase64);

        super.onSaveInstanceState(outState);
    }
}
