/*
 * STAND-IN for a class of the MDM server that loads the SSP login module (no registry serves it);
 * only the members that de.selbenor.ssp.loginmodule.SspLoginModule calls.
 */
package com.smartphone_solutions.jaas.selfprovisioning;

import com.smartphone_solutions.jaas.CustomerData;
import com.smartphone_solutions.jaas.SmPrincipal;
import com.smartphone_solutions.smartman.data.bo.LdapLookupResult;
import com.smartphone_solutions.smartman.data.bo.LdapLookupResultInternal;
import com.smartphone_solutions.smartman.data.bo.LdapServerConfig;

/** The principal of a self-provisioning login with the directory entry it was found by. */
public class SSPPrincipal extends SmPrincipal {

    private LdapServerConfig ldapServerConfig;
    private LdapLookupResult lookupResult;
    private LdapLookupResultInternal internalLookupResult;
    private boolean needsPasswordChange;
    private String sspUsername;

    public SSPPrincipal(CustomerData customerData) {
        super(customerData);
    }

    public void setLdapServerConfig(LdapServerConfig ldapServerConfig) {
        this.ldapServerConfig = ldapServerConfig;
    }

    public void setLookupResult(LdapLookupResult lookupResult) {
        this.lookupResult = lookupResult;
    }

    public void setInternalLookupResult(LdapLookupResultInternal internalLookupResult) {
        this.internalLookupResult = internalLookupResult;
    }

    public boolean isNeedsPasswordChange() {
        return needsPasswordChange;
    }

    public void setNeedsPasswordChange(boolean needsPasswordChange) {
        this.needsPasswordChange = needsPasswordChange;
    }

    public void setSspUsername(String sspUsername) {
        this.sspUsername = sspUsername;
    }

    @Override
    public String toString() {
        return getName() + "[user=" + sspUsername + ", dn=" + lookupResult.getDistinguishedName()
                + ", ldapServer=" + ldapServerConfig.getServerId() + ", internal=" + (internalLookupResult != null)
                + ", needsPasswordChange=" + needsPasswordChange + "]";
    }
}
