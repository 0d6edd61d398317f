package br.com.melbetor.dr.remedio.activity.fragment;

import android.Manifest;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.melbetor.dr.remedio.R;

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
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Map screen that either shows a fixed pharmacy location or, when none is set, lets the user pick
 * one by tapping and reports the tap through OnMapaListener.
 */
public class MapaFarmaciaFragment extends BaseFragment implements OnMapReadyCallback, GoogleMap.OnMapClickListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * TAG do fragmento
     */
    public static final String TAG = "MapaFarmaciaFragment";

    /**
     * Código da permissão para exibir o mapa
     */
    public static final int CODIGO_PERMISSAO_MAPA = 1;


    // Permissões necessárias para exibir mapa
    String[] permissoesMapa = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    private GoogleMap map;

    private TextView alertaMapaTextView;

    private FloatingActionButton voltarFab;

    /**
     * Referencia para o local onde vai ser guardado a local da farmacia
     */
    private LatLng localFarmacia;

    /**
     * Listener para qundo clicar no mapa
     */
    private OnMapaListener onMapaListener;

    private GoogleApiClient googleApiClient;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The instance is retained across configuration changes, so googleApiClient and
        // localFarmacia keep their values. The null check below then builds the client only once.
        setRetainInstance(true);

        View view = inflater.inflate(R.layout.mapa_farmacia, container, false);

        // A saved bundle overrides any value given through setLocalFarmacia, even when the bundle
        // holds null.
        if (savedInstanceState != null) {
            localFarmacia = savedInstanceState.getParcelable("localFarmacia");
        }

        voltarFab = (FloatingActionButton) view.findViewById(R.id.voltar_mapa_fab);
        alertaMapaTextView = (TextView) view.findViewById(R.id.texto_alerta_mapa);

        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(getContext())
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }

        // Listener para ao clicar voltar a pagina anterior
        voltarFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });


        return view;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        map = googleMap;

        // When a location is set, no click listener is registered, so the marker cannot be moved.
        if (localFarmacia != null) {
            map.clear();
            map.addMarker(new MarkerOptions()
                    .position(localFarmacia)
                    .draggable(false));

            alertaMapaTextView.setVisibility(View.GONE);

            setCamera(localFarmacia);
        } else {
            map.setOnMapClickListener(this);
            alertaMapaTextView.setVisibility(View.VISIBLE);
            // The last fix can only be read once the client has connected, and is null when no fix
            // is known yet. In either case the camera waits for onLocationChanged.
            Location l = googleApiClient.isConnected() ? LocationServices.FusedLocationApi.getLastLocation(googleApiClient) : null;
            if (l != null) {
                setCamera(new LatLng(l.getLatitude(), l.getLongitude()));
            }
        }
    }

    private void setCamera(LatLng camera) {
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(
                camera, 16f);
        map.animateCamera(cameraUpdate);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Request code 1 ties the permission answer back to onRequestPermissionsResult, which then
        // loads the map once the permissions are granted.
        if (verificarAcessoFuncionalidade(CODIGO_PERMISSAO_MAPA, permissoesMapa)) {
            // Load the map
            sincronizarMapa();
        }
    }

    @Override
    public void onMapClick(LatLng latLng) {

        // Clearing first keeps at most one marker on the map.
        map.clear();
        map.addMarker(new MarkerOptions()
                .position(latLng)
                .draggable(false));

        if (onMapaListener != null) {
            onMapaListener.clickMap(latLng);
        }
    }

    // Método responsável por sincronizar o mapa
    private void sincronizarMapa() {
        SupportMapFragment mapFragment = (SupportMapFragment)
                getChildFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        googleApiClient.connect();
    }

    @Override
    public void onStop() {
        // Updates are removed before disconnecting because stopLocationUpdate only acts while the
        // client is connected.
        stopLocationUpdate();
        googleApiClient.disconnect();
        super.onStop();
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Log.e(getString(R.string.app_name), " MAPA CONECTADO");
        startLocationUpdate();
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

        // The camera only follows the user while no pharmacy location is set. Updates stop after
        // the first fix shown on the map so later fixes do not pull the camera away; map is null
        // until onMapReady runs, and fixes can arrive before that.
        if (location != null && localFarmacia == null && map != null) {
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(),
                    location.getLongitude()), 16f);
            map.animateCamera(cameraUpdate);
            stopLocationUpdate();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // An empty answer is a cancelled request, as when another request is still open.
        if (requestCode == CODIGO_PERMISSAO_MAPA && grantResults.length > 0 && !isPermissaoOk(grantResults)) {
            // Load the map
            SupportMapFragment mapFragment = (SupportMapFragment)
                    getChildFragmentManager().findFragmentById(R.id.map);
            mapFragment.getMapAsync(this);
        }

        // Permissão de localização pedida em startLocationUpdate
        if (requestCode == 2 && grantResults.length > 0 && !isPermissaoOk(grantResults)) {
            startLocationUpdate();
        }
    }


    private void stopLocationUpdate() {
        if (googleApiClient != null && googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi
                    .removeLocationUpdates(googleApiClient, this);
        }
    }

    /**
     * Request code 2 must match the branch in onRequestPermissionsResult that calls this again
     * once the permission is granted.
     */
    private void startLocationUpdate() {
        try {
            if (verificarAcessoFuncionalidade(2, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                LocationRequest locationRequest = new LocationRequest();
                // Updates arrive about every 3000 ms, but are accepted as often as every 1000 ms
                // when fixes come faster.
                locationRequest.setInterval(3000);
                locationRequest.setFastestInterval(1000);
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                LocationServices.FusedLocationApi.requestLocationUpdates(
                        googleApiClient, locationRequest, this);
            }
        } catch (SecurityException e) {
            Log.e(getString(R.string.app_name), e.getLocalizedMessage());
        }


    }

    /**
     * Método que retorna o listener do mapa
     */
    public OnMapaListener getOnMapaListener() {
        return onMapaListener;
    }

    /**
     * Método que define o listener do mapa
     */
    public void setOnMapaListener(OnMapaListener onMapaListener) {
        this.onMapaListener = onMapaListener;
    }

    public LatLng getLocalFarmacia() {
        return localFarmacia;
    }

    public void setLocalFarmacia(LatLng localFarmacia) {
        this.localFarmacia = localFarmacia;
    }

    /**
     * The key must match the one read in onCreateView.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("localFarmacia", localFarmacia);
        super.onSaveInstanceState(outState);
    }

    /**
     * Interface para o evento do mapa
     */
    public interface OnMapaListener {

        /**
         * Metodo para quando clicar no mapa
         *
         * @param latLng local clicado
         */
        void clickMap(LatLng latLng);
    }
}
