/*
 * Sets up a preference's text editor by kind each time its dialog binds it. Each editor then
 * starts with the keyboard and characters its value needs.
 */
package app.preference;

import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.widget.EditText;

import androidx.preference.EditTextPreference;

import jp.garmerix.library.pref.DecimalInputWatcher;

/**
 * Sets up the editor of an EditTextPreference each time its dialog binds, by kind:
 * 20 unsigned decimal (speed), 21 unsigned integer (ports, sizes, delays), 22 signed decimal
 * (coordinates, heights, offsets), 23 password, 24 single-line text (host, user, mount point,
 * SSID), 25 IPv4 dotted quad (digits and dots, 3 digits per group, via DecimalInputWatcher).
 */
public final class EditTextBindListener implements EditTextPreference.OnBindEditTextListener {
    public final int kind;
    public final Object payload;

    public EditTextBindListener(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final void onBindEditText(EditText editText) {
        // This runs on every bind, so each new editor view gets the same setup; an unknown kind
        // leaves the editor as the framework made it.
        switch (kind) {
            case 20:
                // Decimal without the signed flag allows no minus sign.
                editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                break;
            case 21:
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                break;
            case 22:
                // The signed flag adds the minus sign for values that can be negative, such as
                // coordinates and offsets.
                editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
                break;
            case 23:
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                break;
            case 24:
                editText.setInputType(InputType.TYPE_CLASS_TEXT);
                break;
            case 25:
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                // A number key listener takes one '.' only; an address needs three.
                editText.setKeyListener(DigitsKeyListener.getInstance("0123456789."));
                editText.addTextChangedListener(new DecimalInputWatcher(editText));
                break;
            default:
                break;
        }
    }
}
