/*
 * STAND-IN for a class of the MDM server that loads the SSP login module (no registry serves it);
 * only the members that de.selbenor.ssp.loginmodule.SspLoginModule calls.
 */
package com.smartphone_solutions.smartman.data.bo;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Looks entries up through JNDI at the configuration's primary URL, bound as its lookup user.
 * Names are relative to the base DN (the URL's last path part); a full DN is cut down to it.
 */
public class LdapLookupBO {

    protected DirContext context;
    protected LdapServerConfig config;

    public void connect(LdapServerConfig config) throws NamingException {
        this.config = config;
        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, config.getPrimaryUrl());
        if (config.getLookupUser() != null && !config.getLookupUser().isEmpty()) {
            env.put(Context.SECURITY_AUTHENTICATION, "simple");
            env.put(Context.SECURITY_PRINCIPAL, config.getLookupUser());
            env.put(Context.SECURITY_CREDENTIALS, String.valueOf(config.getLookupPassword()));
        }
        context = new InitialDirContext(env);
    }

    public void close() throws NamingException {
        if (context != null) {
            context.close();
        }
    }

    protected String relativeName(String dn) {
        String base = "," + config.getBaseDn();
        if (dn.equalsIgnoreCase(config.getBaseDn())) {
            return "";
        }
        return dn.toLowerCase().endsWith(base.toLowerCase()) ? dn.substring(0, dn.length() - base.length()) : dn;
    }

    protected String fullName(String dn) {
        String relative = relativeName(dn);
        return relative.isEmpty() ? config.getBaseDn() : relative + "," + config.getBaseDn();
    }

    private List<SearchResult> search(String attribute, String value) throws NamingException {
        SearchControls controls = new SearchControls();
        controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        List<SearchResult> results = new ArrayList<SearchResult>();
        NamingEnumeration<SearchResult> found = context.search("", "(" + attribute + "={0})", new Object[] {value}, controls);
        while (found.hasMore()) {
            results.add(found.next());
        }
        return results;
    }

    public LdapLookupResult[] getList(LdapLookupSearchFilter filter) throws NamingException {
        List<SearchResult> found = filter.getSAMAccountName() != null ? search("sAMAccountName", filter.getSAMAccountName())
                : search("cn", filter.getCommonName());
        List<LdapLookupResult> results = new ArrayList<LdapLookupResult>();
        for (SearchResult result : found) {
            results.add(new LdapLookupResult(result.getNameInNamespace(), result.getAttributes()));
        }
        return results.toArray(new LdapLookupResult[0]);
    }

    /** The one entry whose attribute field holds value, or null. */
    public LdapLookupResult getDetailedByGuid(String value, String field) throws NamingException {
        List<SearchResult> found = search(field, value);
        return found.size() != 1 ? null : new LdapLookupResult(found.get(0).getNameInNamespace(), found.get(0).getAttributes());
    }

    public LdapLookupResult getDetailedByDN(String dn) throws NamingException {
        return new LdapLookupResult(fullName(dn), context.getAttributes(relativeName(dn)));
    }
}
