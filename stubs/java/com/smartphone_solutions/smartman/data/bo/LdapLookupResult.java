/*
 * STAND-IN for a class of the MDM server that loads the SSP login module (no registry serves it);
 * only the members that de.selbenor.ssp.loginmodule.SspLoginModule calls.
 */
package com.smartphone_solutions.smartman.data.bo;

import java.util.ArrayList;
import java.util.List;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/** A directory entry: its full DN, cn and the cn of each group in its memberOf values. */
public class LdapLookupResult {

    private final String distinguishedName;
    private final Attributes attributes;

    public LdapLookupResult(String distinguishedName, Attributes attributes) {
        this.distinguishedName = distinguishedName;
        this.attributes = attributes;
    }

    public String getDistinguishedName() {
        return distinguishedName;
    }

    protected String getAttribute(String name) {
        try {
            Attribute attribute = attributes.get(name);
            return attribute == null || attribute.size() == 0 ? null : String.valueOf(attribute.get());
        } catch (NamingException e) {
            return null;
        }
    }

    public String getCommonName() {
        return getAttribute("cn");
    }

    public List<String> getMemberOfGroups() throws NamingException {
        List<String> groups = new ArrayList<String>();
        Attribute memberOf = attributes.get("memberOf");
        if (memberOf != null) {
            for (NamingEnumeration<?> values = memberOf.getAll(); values.hasMore(); ) {
                String group = String.valueOf(values.next());
                for (Rdn rdn : new LdapName(group).getRdns()) {
                    if ("cn".equalsIgnoreCase(rdn.getType())) {
                        group = String.valueOf(rdn.getValue());
                    }
                }
                groups.add(group);
            }
        }
        return groups;
    }
}
