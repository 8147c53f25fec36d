/*
 * STAND-IN for a class of the MDM server that loads the SSP login module (no registry serves it);
 * only the members that de.selbenor.ssp.loginmodule.SspLoginModule calls.
 */
package com.smartphone_solutions.smartman.data.bo;

/** Selects directory entries by cn or sAMAccountName. */
public class LdapLookupSearchFilter {

    private String commonName;
    private String sAMAccountName;

    public String getCommonName() {
        return commonName;
    }

    public void setCommonName(String commonName) {
        this.commonName = commonName;
    }

    public String getSAMAccountName() {
        return sAMAccountName;
    }

    public void setSAMAccountName(String sAMAccountName) {
        this.sAMAccountName = sAMAccountName;
    }
}
