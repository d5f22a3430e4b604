/*
 * Adds MADOCA license entry to the NTRIP client settings. showLicInputDialog collects a numeric
 * code, checks its checksum and then MadocaValidate, and on success sets fntripType and stores
 * PREF_NTRIP_CLIENT_HOST_TYPE. When LicenseChecker rejects a zero license index, MadocaValidate
 * opens a Google account chooser under request code 101. onActivityResult then reopens the dialog
 * with the type saved in m_type.
 */
package jp.garmerix.jaltetor.pref;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.lifecycle.viewmodel.CreationExtras;
import androidx.preference.PreferenceManager;

import jp.garmerix.jaltetor.madoca.R;

import app.connection.LicenseChecker;

import licensecode.LicenseCode;

public class PrefFragmentNtripClt extends PrefFragmentNtripCltBase {
    /**
     * The dialog currently shown; it is cleared on success or cancel.
     */
    protected AlertDialog m_dlg;
    /**
     * The dialog cannot be cancelled by tapping outside, and a failed check reopens it, so it
     * closes only through Cancel or a valid code.
     */
    private void showLicInputDialog(final Context context, final String type){

        View v = LayoutInflater.from(context).inflate(R.layout.btn_suffix_dialog, null, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(),0);
        builder.setTitle("Input licence code");
        builder.setMessage(R.string.madoca_lic_input_msg);
        builder.setView(v).setCancelable(false);
        final EditText edtLic = (EditText) v.findViewById(R.id.edtSuffix);
        edtLic.setInputType(InputType.TYPE_CLASS_NUMBER);
        edtLic.setHint("");
        InputFilter[] filters = {new InputFilter.LengthFilter(22)};
        edtLic.setFilters(filters);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                // Because of &&, MadocaValidate runs only after the checksum holds. For example,
                // parts 12, 34 and 56 with index 7 sum to 109, so the check value must be 9.
                LicenseCode code = new LicenseCode(1);
                code.parse(edtLic.getText().toString());
                // the check value must equal the sum of the other parts modulo 100
                if(!(code.checksum == ((code.thirdPart + code.firstPart + code.licenseIndex + code.secondPart)%100) &&
                        MadocaValidate(code.licenseIndex,type))){
                    showLicInputDialog(context,type);
                    return;
                } else {
                    // The type is applied to the list preference and also written directly with
                    // commit(), so it is stored at once.
                    fntripType.setValue(type);

                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString("PREF_NTRIP_CLIENT_HOST_TYPE",type);
                    editor.commit();
                    Toast.makeText(getContext(),
                            "MADOCA License installed SUCCESS!", Toast.LENGTH_LONG).show();
                    m_dlg.dismiss();
                    m_dlg = null;
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dlg, int which) {
                m_dlg = null;
            }
        });
        m_dlg = builder.create();
        m_dlg.show();
    }
    /**
     * Opens the account chooser limited to Google accounts; request code 101 is what
     * onActivityResult matches.
     */
    private void visibleAccount(){
        AccountManager ams = AccountManager.get(getContext());
        Intent intent = AccountManager.newChooseAccountIntent(null,null,
                new String[]{"com.google"},
                false, null, null,null,null);
        startActivityForResult(intent, 101);
    }
    /**
     * Type from the latest MadocaValidate call, kept so the dialog can be reopened after the
     * chooser returns.
     */
    private String m_type = "";
    @Override
    public boolean MadocaValidate(int lic, String type){
        m_type = type;
        try {
            if (LicenseChecker.checkLicense(getActivity().getApplicationContext(), lic) == false) {
                // without a license index the user picks a Google account first
                if (lic == 0) {
                    visibleAccount();
                }else {
                    Toast.makeText(getContext(),R.string.madoca_lic_warning, Toast.LENGTH_LONG).show();
                }
                return false;
            }
            return true;

        } catch (Exception e) {
            Toast.makeText(getContext(), "Validateion error! \n" + e.getMessage(), Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        return CreationExtras.Empty.INSTANCE;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result for request 101 reopens the dialog; a cancelled chooser just
        // falls through to super.
        if( requestCode == 101 && resultCode == Activity.RESULT_OK) {
            showLicInputDialog(getContext(),m_type);
        }
        super.onActivityResult(requestCode,resultCode,data);
    }
}
