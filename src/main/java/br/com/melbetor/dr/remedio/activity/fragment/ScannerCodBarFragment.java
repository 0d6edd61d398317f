package br.com.melbetor.dr.remedio.activity.fragment;

import android.Manifest;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * Reads a barcode with the camera and hands each decoded code to its listener.
 */
public class ScannerCodBarFragment extends BaseFragment implements ZXingScannerView.ResultHandler {

    public static final String TAG = "ScannerCodBarFragment";

    public static final int CODIGO_PERMISSAO_CAMERA = 300;

    private ZXingScannerView scannerView;

    private ResultCodBarListener resultCodBarListener;

    // The library stops reading after each code: reading resumes after a pause, so one box in front
    // of the camera starts one lookup. A paused or hidden scanner cancels it; onResume restarts it.
    private final Runnable retomarLeitura = new Runnable() {
        @Override
        public void run() {
            scannerView.resumeCameraPreview(ScannerCodBarFragment.this);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        scannerView = new ZXingScannerView(getContext());
        return scannerView;
    }

    @Override
    public void onResume() {
        super.onResume();
        scannerView.setResultHandler(this);
        if (verificarAcessoFuncionalidade(CODIGO_PERMISSAO_CAMERA, Manifest.permission.CAMERA)) {
            scannerView.startCamera();
        }
    }

    @Override
    public void onPause() {
        scannerView.removeCallbacks(retomarLeitura);
        scannerView.stopCamera();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == CODIGO_PERMISSAO_CAMERA && !isPermissaoOk(grantResults)) {
            scannerView.startCamera();
        }
    }

    @Override
    public void handleResult(Result result) {
        if (resultCodBarListener != null) {
            resultCodBarListener.leituraCodBar(result);
        }
        scannerView.postDelayed(retomarLeitura, 2000);
    }

    public void setResultCodBarListener(ResultCodBarListener resultCodBarListener) {
        this.resultCodBarListener = resultCodBarListener;
    }

    public interface ResultCodBarListener {
        void leituraCodBar(Result result);
    }
}
