/*
 * Rewrites an EditText as the user types, keeping only digits and dots and allowing at most three
 * digits in each dot-separated group.
 */
package jp.garmerix.library.pref;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import app.maps.util.ParcelUtils;

public final class DecimalInputWatcher implements TextWatcher {
	public final EditText editText;

	public DecimalInputWatcher(EditText editText) {
		this.editText = editText;
	}

	@Override
	public final void afterTextChanged(Editable s) {
	}

	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public final void onTextChanged(CharSequence s, int start, int before, int count) {
		// 数字は '.' 区切りごとに3桁まで
		int maxDigits = 3, n = 0;
		String str = s.toString();
		String out = "";

		// setText below fires this callback again; the cached last output makes that nested call
		// return early.
		if (str.equals(ParcelUtils.cachedText)) {
			return;
		}
		// Example: "1234.56a7" becomes "123.567", because the 4 and the 'a' are dropped and the
		// dot resets the digit count.
		for (int i = 0; i < str.length(); i++) {

			if (n < maxDigits && str.charAt(i) >= 0x30 && str.charAt(i) <= 0x39) {
				out += str.charAt(i);
				n++;
			}
			else if (str.charAt(i) == 0x2e) {
				out += str.charAt(i);
				n = 0;
			}
		}
		ParcelUtils.cachedText = out;
		editText.setText(out);
		// Moves the cursor to the end after the text is replaced.
		editText.setSelection(editText.getText().length());
	}
}
