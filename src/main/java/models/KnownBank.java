/*
 * Plain holder for a known bank's connection data; countryCode is "DE" unless set otherwise.
 */
package models;

/**
 * Connection data of a known bank.
 */
public class KnownBank {

    public String bankname;
    public String url;
    public String hostId;
    public String icon;
    public String e002Hash;
    public String x002Hash;
    public String e002Cert;
    public String x002Cert;

    public String countryCode = "DE";
}
