/*
 * Holds one SOAP service's settings: kind is fixed when the object is built, while the binding
 * name, URL and credentials are public fields set afterwards.
 */
package support;

/**
 * A SOAP service: its URL, the binding name (its namespace is "urn:" + bindingName, as the
 * service's WSDL names it) and optional basic-auth credentials.
 */
public final class SoapEndpoint {
    public final int kind;
    public String bindingName;
    public String url;
    public String userName;
    public String password;

    public SoapEndpoint(int kind) {
        this.kind = kind;
    }
}
