/*
 * STAND-IN for a class of the MDM server that loads the SSP login module (no registry serves it);
 * only the members that de.selbenor.ssp.loginmodule.SspLoginModule calls.
 */
package com.smartphone_solutions.smartman.data.bo.wrapper;

import com.smartphone_solutions.smartman.data.bo.LdapLookupBO;

import java.util.Map;

import javax.naming.NamingException;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;

/** Replaces attributes of an entry. */
public class LdapModifyBO extends LdapLookupBO {

    public void updateUser(String dn, Map<String, String> attributes) throws NamingException {
        ModificationItem[] mods = new ModificationItem[attributes.size()];
        int i = 0;
        for (Map.Entry<String, String> attribute : attributes.entrySet()) {
            mods[i++] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(attribute.getKey(), attribute.getValue()));
        }
        context.modifyAttributes(relativeName(dn), mods);
    }
}
