/*
 * STAND-IN for a class of the MDM server that loads the SSP login module (no registry serves it);
 * only the members that de.selbenor.ssp.loginmodule.SspLoginModule calls.
 */
package com.smartphone_solutions.jaas.selfprovisioning;

import javax.security.auth.spi.LoginModule;

/** The kind of login module the self-provisioning portal loads. */
public interface SelfProvisioningLoginModule extends LoginModule {
}
