/*
 * STAND-IN for a class of the MDM server that loads the SSP login module (no registry serves it);
 * only the members that de.selbenor.ssp.loginmodule.SspLoginModule calls.
 */
package com.smartphone_solutions.jaas;

/** The logged-in user of a customer; its name is "customer:user". */
public class SmPrincipal extends SimplePrincipal {

    private final CustomerData customerData;

    public SmPrincipal(CustomerData customerData) {
        super(customerData.getCustomerName() + ":" + customerData.getUserName());
        this.customerData = customerData;
    }

    public String getUserName() {
        return customerData.getUserName();
    }

    public String getCustomerName() {
        return customerData.getCustomerName();
    }

    public CustomerData getCustomerData() {
        return customerData;
    }
}
