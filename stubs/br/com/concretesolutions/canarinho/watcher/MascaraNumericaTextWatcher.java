// Stand-in for Canarinho's MascaraNumericaTextWatcher: writes the typed digits into the '#'
// places of a mask; not the real library.
package br.com.concretesolutions.canarinho.watcher;

import android.text.Editable;
import android.text.TextWatcher;

public class MascaraNumericaTextWatcher implements TextWatcher {

    private final String mask;
    private boolean updating;

    public MascaraNumericaTextWatcher(String mask) {
        this.mask = mask;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (updating) {
            return;
        }
        String formatted = format(s.toString());
        if (!formatted.equals(s.toString())) {
            updating = true;
            try {
                s.replace(0, s.length(), formatted);
            } finally {
                updating = false;
            }
        }
    }

    // "119" with "(##) #########" gives "(11) 9": the mask up to the last digit.
    private String format(String text) {
        String digits = text.replaceAll("\\D", "");
        StringBuilder out = new StringBuilder();
        for (int i = 0, d = 0; i < mask.length() && d < digits.length(); i++) {
            out.append(mask.charAt(i) == '#' ? digits.charAt(d++) : mask.charAt(i));
        }
        return out.toString();
    }
}
