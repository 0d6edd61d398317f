// Stand-in for the AndroidToggleSwitch library's ToggleSwitch: a RadioGroup (horizontal unless
// android:orientation says otherwise) whose RadioButton children are the toggles; not the real
// library.
package belka.us.androidtoggleswitch.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class ToggleSwitch extends RadioGroup {

    private OnToggleSwitchChangeListener listener;
    private int reportedPosition = -1;

    public ToggleSwitch(Context context) {
        this(context, null);
    }

    public ToggleSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs == null
                || attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "orientation") == null) {
            setOrientation(HORIZONTAL);
        }
        setOnCheckedChangeListener((group, checkedId) -> {
            View v = checkedId == View.NO_ID ? null : findViewById(checkedId);
            if (v == null) {
                reportedPosition = -1;
                return;
            }
            // RadioGroup may report a button that was just unchecked, or the same one twice.
            int position = indexOfChild(v);
            if (!((RadioButton) v).isChecked() || position == reportedPosition) {
                return;
            }
            reportedPosition = position;
            if (listener != null) {
                listener.onToggleSwitchChangeListener(position);
            }
        });
    }

    /** Index among the children of the checked toggle, or -1 if none is checked. */
    public int getCheckedTogglePosition() {
        int id = getCheckedRadioButtonId();
        View v = id == View.NO_ID ? null : findViewById(id);
        return v == null ? -1 : indexOfChild(v);
    }

    public void setOnToggleSwitchChangeListener(OnToggleSwitchChangeListener listener) {
        this.listener = listener;
    }

    public interface OnToggleSwitchChangeListener {

        void onToggleSwitchChangeListener(int position);
    }
}
