/*
 * STAND-IN for a class of the MDM server that loads the SSP login module (no registry serves it);
 * only the members that de.selbenor.ssp.loginmodule.SspLoginModule calls.
 */
package com.smartphone_solutions.smartman.data.bo.exception;

/** A password breaks the customer's complexity policy. */
public class PasswordTooWeakException extends Exception {

    private static final long serialVersionUID = 1L;

    public PasswordTooWeakException(String message) {
        super(message);
    }
}
