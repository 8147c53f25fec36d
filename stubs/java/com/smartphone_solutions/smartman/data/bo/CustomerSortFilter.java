/*
 * STAND-IN for a class of the MDM server that loads the SSP login module (no registry serves it);
 * only the members that de.selbenor.ssp.loginmodule.SspLoginModule calls.
 */
package com.smartphone_solutions.smartman.data.bo;

/** Selects customers by name, ignoring case. */
public class CustomerSortFilter {

    private String nameForIEqual;

    public String getNameForIEqual() {
        return nameForIEqual;
    }

    public void setNameForIEqual(String nameForIEqual) {
        this.nameForIEqual = nameForIEqual;
    }
}
