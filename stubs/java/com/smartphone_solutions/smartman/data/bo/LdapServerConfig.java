/*
 * STAND-IN for a class of the MDM server that loads the SSP login module (no registry serves it);
 * only the members that de.selbenor.ssp.loginmodule.SspLoginModule calls.
 */
package com.smartphone_solutions.smartman.data.bo;

import java.util.Map;

/**
 * One LDAP server of a customer, from its customerproperty rows ldap.<serverId>.<field>:
 * InternalDirectory (1/true), PrimaryUrl (ldap://host:port/<base DN>), LookupUser, LookupPassword,
 * AlternativeLoginField, Ssp.LoginNameTemplate (%_USER_% stands for the user), Ssp.LoginGroup
 * (cn of the group whose members may log in, "*" for everyone).
 */
public class LdapServerConfig {

    private final int serverId;
    private final boolean internalDirectory;
    private final String primaryUrl;
    private String lookupUser;
    private String lookupPassword;
    private final String alternativeLoginField;
    private final String sspLoginUserNameTemplate;
    private final String sspLoginGroup;

    public LdapServerConfig(int serverId, Map<String, String> fields) {
        this.serverId = serverId;
        String internal = fields.get("InternalDirectory");
        this.internalDirectory = "1".equals(internal) || "true".equalsIgnoreCase(internal);
        this.primaryUrl = fields.get("PrimaryUrl");
        this.lookupUser = fields.get("LookupUser");
        this.lookupPassword = fields.get("LookupPassword");
        this.alternativeLoginField = fields.get("AlternativeLoginField");
        this.sspLoginUserNameTemplate = fields.get("Ssp.LoginNameTemplate");
        this.sspLoginGroup = fields.get("Ssp.LoginGroup");
    }

    public int getServerId() {
        return serverId;
    }

    public boolean isInternalDirectory() {
        return internalDirectory;
    }

    public String getPrimaryUrl() {
        return primaryUrl;
    }

    /** The base DN: the last path part of the primary URL. */
    public String getBaseDn() {
        return primaryUrl.substring(primaryUrl.lastIndexOf('/') + 1);
    }

    public String getLookupUser() {
        return lookupUser;
    }

    public void setLookupUser(String lookupUser) {
        this.lookupUser = lookupUser;
    }

    public String getLookupPassword() {
        return lookupPassword;
    }

    public void setLookupPassword(String lookupPassword) {
        this.lookupPassword = lookupPassword;
    }

    public String getAlternativeLoginField() {
        return alternativeLoginField;
    }

    public String getSspLoginUserNameTemplate() {
        return sspLoginUserNameTemplate;
    }

    public String getSspLoginGroup() {
        return sspLoginGroup;
    }
}
