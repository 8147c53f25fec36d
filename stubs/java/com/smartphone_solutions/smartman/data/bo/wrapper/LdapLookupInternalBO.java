/*
 * STAND-IN for a class of the MDM server that loads the SSP login module (no registry serves it);
 * only the members that de.selbenor.ssp.loginmodule.SspLoginModule calls.
 */
package com.smartphone_solutions.smartman.data.bo.wrapper;

import com.smartphone_solutions.smartman.data.bo.LdapLookupBO;
import com.smartphone_solutions.smartman.data.bo.LdapLookupResultInternal;

import javax.naming.NamingException;

/** Looks entries of the internal directory up. */
public class LdapLookupInternalBO extends LdapLookupBO {

    @Override
    public LdapLookupResultInternal getDetailedByDN(String dn) throws NamingException {
        return new LdapLookupResultInternal(fullName(dn), context.getAttributes(relativeName(dn)));
    }
}
