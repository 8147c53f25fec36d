/*
 * STAND-IN for a class of the MDM server that loads the SSP login module (no registry serves it);
 * only the members that de.selbenor.ssp.loginmodule.SspLoginModule calls.
 */
package com.smartphone_solutions.jaas;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/** A named principal holding other principals, such as "Roles" or "CallerPrincipal". */
public class SimpleGroup extends SimplePrincipal {

    private final List<Principal> members = new ArrayList<Principal>();

    public SimpleGroup(String name) {
        super(name);
    }

    public boolean addMember(Principal member) {
        return !members.contains(member) && members.add(member);
    }

    public Enumeration<Principal> members() {
        return Collections.enumeration(members);
    }

    @Override
    public String toString() {
        return getName() + members;
    }
}
