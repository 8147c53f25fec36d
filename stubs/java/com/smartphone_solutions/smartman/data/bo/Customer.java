/*
 * STAND-IN for a class of the MDM server that loads the SSP login module (no registry serves it);
 * only the members that de.selbenor.ssp.loginmodule.SspLoginModule calls.
 */
package com.smartphone_solutions.smartman.data.bo;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * A customer with its customerproperty rows: general.disabled, ldap.<serverId>.<field> and the
 * password policy pwdpolicy.maxFailedLogins, pwdpolicy.minLength, pwdpolicy.complex (letters and
 * digits), pwdpolicy.maxAgeDays.
 */
public class Customer {

    private final int id;
    private final String name;
    private final Map<String, String> properties;

    public Customer(int id, String name, Map<String, String> properties) {
        this.id = id;
        this.name = name;
        this.properties = properties;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getProperty(String key) {
        return properties.get(key);
    }

    public Integer getIntegerProperty(String key) {
        String value = properties.get(key);
        return value == null || value.trim().isEmpty() ? null : Integer.valueOf(value.trim());
    }

    public boolean isAccountDisabled() {
        return "1".equals(properties.get("general.disabled")) || "true".equalsIgnoreCase(properties.get("general.disabled"));
    }

    public Integer getPwdPolicyMaxFailedLogins() {
        return getIntegerProperty("pwdpolicy.maxFailedLogins");
    }

    /** The LDAP server configurations by server id, in the order of their ids. */
    public Map<Integer, LdapServerConfig> getLdapServerConfigs() {
        Map<Integer, Map<String, String>> fields = new TreeMap<Integer, Map<String, String>>();
        for (Map.Entry<String, String> property : properties.entrySet()) {
            String[] parts = property.getKey().split("\\.", 3);
            if (parts.length == 3 && "ldap".equals(parts[0]) && parts[1].matches("\\d+")) {
                fields.computeIfAbsent(Integer.valueOf(parts[1]), k -> new HashMap<String, String>())
                        .put(parts[2], property.getValue());
            }
        }
        Map<Integer, LdapServerConfig> configs = new TreeMap<Integer, LdapServerConfig>();
        for (Map.Entry<Integer, Map<String, String>> server : fields.entrySet()) {
            configs.put(server.getKey(), new LdapServerConfig(server.getKey(), server.getValue()));
        }
        return configs;
    }

    @Override
    public String toString() {
        return id + ":" + name;
    }
}
