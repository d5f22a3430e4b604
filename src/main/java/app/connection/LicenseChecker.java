/*
 * Checks an app license against a SOAP service and caches success in default SharedPreferences.
 * The kind 1 constructor builds one endpoint and two requests, one validating a package and one
 * fetching a guid, each with a fixed kind parameter and an fcid parameter filled later.
 * checkLicense runs setFcid on a worker thread, waits for it, then requires a true validation
 * reply and an account of type com.google whose name contains the returned guid before storing the
 * flag.
 */
package app.connection;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import app.config.UbxMessageBuilder;
import app.ui3.SoapRequest;
import com.google.android.gms.common.internal.ClientSettings;
import support.SoapEndpoint;

/**
 * 许可证检查器
 */
public final class LicenseChecker {
    /**
     * The Object fields change type by step: service holds a SoapEndpoint, the two requests hold
     * SoapRequest, and validationResult and accountFilter end up holding the String replies, so
     * every use casts.
     */
    public Object validateRequest;
    public Object service;
    public Object guidRequest;
    public Object validationResult;
    public Object accountFilter;

    /**
     * Any kind other than 1 leaves every field null; only kind 1 prepares the SOAP calls that
     * setFcid and checkLicense rely on.
     */
    public LicenseChecker(int kind) {
        switch (kind) {
            default:
                // ClientSettings.Builder applies the default SignInOptions itself.
                this.service = null;
                return;
            case 1:
                // Both start as empty strings; setFcid replaces them with the server replies.
                this.validationResult = "";
                this.accountFilter = "";
                SoapEndpoint endpoint = new SoapEndpoint(2);
                this.service = endpoint;
                endpoint.bindingName = "MsiPackageCodeServer-IMsiPackageCodeServer";
                endpoint.url = "https://www.acmesoft.example/Scripts/MsiPkgMgr.dll/soap/IMsiPackageCodeServer";
                endpoint.userName = "";
                endpoint.password = "";
                SoapRequest r = new SoapRequest(endpoint);
                this.validateRequest = r;
                r.methodName = "getPackageValidate";
                // Parameter 0 is the fixed kind sent with every call, parameter 1 is fcid, filled
                // in by setFcid; device, owner and deviceState receive each parameter's name, type
                // and value.
                UbxMessageBuilder kindParam = r.parameter(0);
                kindParam.device = "kind";
                kindParam.owner = "int";
                kindParam.deviceState = "2100";

                UbxMessageBuilder fcidParam = ((SoapRequest) this.validateRequest).parameter(1);
                fcidParam.device = "fcid";
                fcidParam.owner = "int";

                SoapRequest guidCall = new SoapRequest((SoapEndpoint) this.service);
                this.guidRequest = guidCall;
                guidCall.methodName = "getGuidById";
                UbxMessageBuilder guidKindParam = guidCall.parameter(0);
                guidKindParam.device = "kind";
                guidKindParam.owner = "int";
                guidKindParam.deviceState = "2100";

                UbxMessageBuilder guidFcidParam = ((SoapRequest) this.guidRequest).parameter(1);
                guidFcidParam.device = "fcid";
                guidFcidParam.owner = "int";
        }
    }

    public LicenseChecker() {}

    /**
     * Returns true at once when the saved flag is set. Otherwise a non-positive i returns false
     * with no network call. For a positive i, the endpoint URL may be overridden from preferences,
     * the SOAP calls run, and any failure, including a reply other than true or no matching
     * account, is rethrown as an Exception whose message carries a validator label in front.
     * Success is committed to preferences so later calls skip the server.
     */
    public static boolean checkLicense(Context context, int i) throws Exception {
        try {
            SharedPreferences defaultSharedPreferences =
                    PreferenceManager.getDefaultSharedPreferences(context);
            // 已保存的许可证标记直接通过
            if (!defaultSharedPreferences.contains("LIC_MADOCA") || !defaultSharedPreferences.getBoolean("LIC_MADOCA", false)) {
                if (i > 0) {
                    LicenseChecker licenseChecker = new LicenseChecker(1);
                    ((SoapEndpoint) licenseChecker.service).url = defaultSharedPreferences.getString("PREF_LICENSE_URL", ((SoapEndpoint) licenseChecker.service).url);
                    // The calls run on a separate thread that is joined at once, so this method
                    // still blocks until both replies arrive. An exception inside setFcid ends
                    // only that thread; if the validation call fails, validationResult keeps its
                    // initial value, which is not true, and the check throws.
                    Thread thread = new Thread(() -> licenseChecker.setFcid(i));
                    thread.start();
                    thread.join();
                    // Lowercasing first means True or TRUE also pass.
                    boolean valid = ((String) licenseChecker.validationResult).toLowerCase().equals("true");
                    if (valid) {
                        valid = false;
                        for (Account account :
                                AccountManager.get(context).getAccountsByType("com.google")) {
                            // Both sides are lowercased, so this is a case-insensitive substring
                            // match, and one matching account is enough.
                            if (account.name.toLowerCase().indexOf((String) licenseChecker.accountFilter) >= 0) {
                                valid = true;
                            }
                        }
                    }
                    if (!valid) {
                        throw new Exception((String) licenseChecker.validationResult);
                    }
                    SharedPreferences.Editor edit = defaultSharedPreferences.edit();
                    edit.putBoolean("LIC_MADOCA", true);
                    // commit writes synchronously, so the flag is stored before true is returned.
                    edit.commit();
                    return valid;
                }
                // No saved flag and a non-positive id means failure without contacting the server.
                return false;
            }
            return true;
        } catch (Exception e) {
            throw new Exception("AcmeSoft Validator:\r\n" + e.getMessage());
        }
    }

    /**
     * Uses validationResult as the real client package name, so the result depends on setFcid
     * having run first.
     */
    public final ClientSettings createClientSettings() {
        return new ClientSettings.Builder().setRealClientPackageName((String) this.validationResult).build();
    }

    /**
     * Writes i in decimal into the fcid parameter of both requests and keeps their replies; the
     * guid reply is lowercased for the account match in checkLicense.
     */
    public final void setFcid(int i) {
        ((SoapRequest) this.validateRequest).parameter(1).deviceState = Integer.toString(i);
        this.validationResult = ((SoapRequest) this.validateRequest).invoke();
        ((SoapRequest) this.guidRequest).parameter(1).deviceState = Integer.toString(i);
        this.accountFilter = ((SoapRequest) this.guidRequest).invoke().toLowerCase();
    }
}
