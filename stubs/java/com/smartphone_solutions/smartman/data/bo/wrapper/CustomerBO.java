/*
 * STAND-IN for a class of the MDM server that loads the SSP login module (no registry serves it);
 * only the members that de.selbenor.ssp.loginmodule.SspLoginModule calls.
 */
package com.smartphone_solutions.smartman.data.bo.wrapper;

import com.smartphone_solutions.jaas.database.DBRequest;
import com.smartphone_solutions.smartman.data.bo.Customer;
import com.smartphone_solutions.smartman.data.bo.CustomerSortFilter;
import com.smartphone_solutions.smartman.data.bo.LdapLookupResultInternal;
import com.smartphone_solutions.smartman.data.bo.exception.CreateException;
import com.smartphone_solutions.smartman.data.bo.exception.PasswordTooWeakException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Customers from the customer and customerproperty tables, and their password policy. */
public class CustomerBO {

    private static final long DAY = 24L * 60 * 60 * 1000;

    /** Opens nothing; each call takes its own connection. */
    public CustomerBO() throws CreateException {
    }

    public Customer[] getList(CustomerSortFilter filter) throws Exception {
        List<Customer> customers = new ArrayList<Customer>();
        try (Connection c = DBRequest.openConnection();
             PreparedStatement stmt = c.prepareStatement("SELECT CustomerID, Name FROM customer WHERE LOWER(Name)=LOWER(?)");
             PreparedStatement props = c.prepareStatement("SELECT PropertyKey, Value FROM customerproperty WHERE CustomerID=?")) {
            stmt.setString(1, filter.getNameForIEqual());
            try (ResultSet result = stmt.executeQuery()) {
                while (result.next()) {
                    Map<String, String> properties = new HashMap<String, String>();
                    props.setInt(1, result.getInt(1));
                    try (ResultSet rows = props.executeQuery()) {
                        while (rows.next()) {
                            properties.put(rows.getString(1), rows.getString(2));
                        }
                    }
                    customers.add(new Customer(result.getInt(1), result.getString(2), properties));
                }
            }
        }
        return customers.toArray(new Customer[0]);
    }

    /** pwdpolicy.minLength, and with pwdpolicy.complex=1 at least one letter and one digit. */
    public void checkPasswordComplexity(String password, Customer customer, LdapLookupResultInternal entry,
                                        boolean newPassword) throws PasswordTooWeakException {
        Integer minLength = customer.getIntegerProperty("pwdpolicy.minLength");
        if (minLength != null && password.length() < minLength) {
            throw new PasswordTooWeakException("password is shorter than " + minLength + " characters");
        }
        if ("1".equals(customer.getProperty("pwdpolicy.complex"))
                && !(password.matches(".*\\p{L}.*") && password.matches(".*\\d.*"))) {
            throw new PasswordTooWeakException("password needs letters and digits");
        }
    }

    /** True when pwdpolicy.maxAgeDays is set and the entry's password is older. */
    public boolean isPasswordExpired(Customer customer, LdapLookupResultInternal entry) {
        Integer maxAgeDays = customer.getIntegerProperty("pwdpolicy.maxAgeDays");
        return maxAgeDays != null && maxAgeDays > 0 && entry.getPasswordChangedTime() != null
                && entry.getPasswordChangedTime() + maxAgeDays * DAY < System.currentTimeMillis();
    }
}
