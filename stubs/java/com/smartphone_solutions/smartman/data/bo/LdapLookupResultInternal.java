/*
 * STAND-IN for a class of the MDM server that loads the SSP login module (no registry serves it);
 * only the members that de.selbenor.ssp.loginmodule.SspLoginModule calls.
 */
package com.smartphone_solutions.smartman.data.bo;

import javax.naming.directory.Attributes;

/**
 * An entry of the internal directory: failed login count (pager), PBKDF2 salt (pbkdf2Salt, Base64),
 * password-change flag (passwordChangeNeeded) and the time of the last password change
 * (pwdChangedTime, epoch milliseconds).
 */
public class LdapLookupResultInternal extends LdapLookupResult {

    private final Integer failedLoginCount;
    private final String pbkdf2Salt;
    private final boolean needsPasswordChange;
    private final Long passwordChangedTime;

    public LdapLookupResultInternal(String distinguishedName, Attributes attributes) {
        super(distinguishedName, attributes);
        String pager = getAttribute("pager");
        this.failedLoginCount = pager == null ? null : Integer.valueOf(pager.trim());
        this.pbkdf2Salt = getAttribute("pbkdf2Salt");
        String flag = getAttribute("passwordChangeNeeded");
        this.needsPasswordChange = "1".equals(flag) || "true".equalsIgnoreCase(flag);
        String changed = getAttribute("pwdChangedTime");
        this.passwordChangedTime = changed == null ? null : Long.valueOf(changed.trim());
    }

    public Integer getFailedLoginCount() {
        return failedLoginCount;
    }

    public String getPbkdf2Salt() {
        return pbkdf2Salt;
    }

    public boolean isNeedsPasswordChange() {
        return needsPasswordChange;
    }

    public Long getPasswordChangedTime() {
        return passwordChangedTime;
    }
}
