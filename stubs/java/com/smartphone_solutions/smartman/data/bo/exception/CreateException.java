/*
 * STAND-IN for a class of the MDM server that loads the SSP login module (no registry serves it);
 * only the members that de.selbenor.ssp.loginmodule.SspLoginModule calls.
 */
package com.smartphone_solutions.smartman.data.bo.exception;

/** A business object could not be created. */
public class CreateException extends Exception {

    private static final long serialVersionUID = 1L;

    public CreateException(String message, Throwable cause) {
        super(message, cause);
    }
}
