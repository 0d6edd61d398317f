package br.com.melbetor.dr.remedio.activity.fragment;

import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;

import br.com.melbetor.dr.remedio.activity.MainMobileActivity;

import java.util.ArrayList;
import java.util.List;

public class BaseFragment extends Fragment {
    /**
     * Verifica se as permissões foram concedidas e solicita as que faltam.
     * Retorna false quando alguma permissão precisou ser solicitada.
     */
    protected boolean verificarAcessoFuncionalidade(int codigoPermissao, String...acessos) {
        boolean permitido = true;
        // Before API 23, permissions are granted at install time, so this returns true without
        // checking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissoesNegadas = new ArrayList<>();
            for (String acesso : acessos) {
                int permissionCheck = ActivityCompat.checkSelfPermission(getContext(), acesso);
                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    permissoesNegadas.add(acesso);
                }
            }
            if (!permissoesNegadas.isEmpty()) {
                // Only the missing permissions are requested. The answer arrives in
                // onRequestPermissionsResult with codigoPermissao.
                requestPermissions(permissoesNegadas.toArray(new String[0]), codigoPermissao);
                permitido = false;
            }
        }
        return permitido;
    }

    /**
     * Metodo que irá verificar se o usuário concedeu
     * ou não permissão para a funcionalidade.
     * Retorna true se alguma permissão foi negada.
     */
    protected boolean isPermissaoOk(int[] permissoes) {
        boolean isPermissaoNegada = false;

        for (int permissao : permissoes) {
            // PERMISSION_DENIED is -1 and PERMISSION_GRANTED is 0. An empty array returns false.
            if (permissao < 0) {
                isPermissaoNegada = true;
            }
        }

        return isPermissaoNegada;
    }

    /**
     * Screens are stacked by hiding the one below (BaseActivity.adicionarFragment), so a screen
     * pauses when hidden and resumes when shown again.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            onPause();
        } else {
            onResume();
        }
    }

    protected MainMobileActivity getMainMobileActivity() {
        // Throws ClassCastException under any other activity. Returns null while detached.
        return (MainMobileActivity) getActivity();
    }
}
