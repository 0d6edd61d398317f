package br.com.melbetor.dr.remedio.activity.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Currency mask: the digits typed are cents, shown as "R$" and the amount in Brazilian form, so
 * typing 1, 2, 3, 4 shows R$12,34.
 */
public class MaskMonetaria implements TextWatcher {

    private final EditText campo;

    private boolean atualizando;

    public MaskMonetaria(EditText campo) {
        this.campo = campo;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (atualizando) {
            return;
        }
        // Leading zeros dropped, so deleting from R$0,01 leaves the field empty instead of R$0,00.
        String digitos = s.toString().replaceAll("[^0-9]", "").replaceFirst("^0+", "");
        String texto = digitos.isEmpty() ? "" : "R$" + Util.formataMoeda(digitos);
        atualizando = true;
        campo.setText(texto);
        campo.setSelection(texto.length());
        atualizando = false;
    }
}
