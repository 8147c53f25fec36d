-- Sample rows of the SSP login example, for a database loaded with src/main/resources/mdm-schema.sql
-- and stubs/ssp-schema.sql; the LDAP server (stubs.LdapServerStub) listens on 127.0.0.1:10389.
-- acme: internal directory, locked after 3 failed logins; beta: Active Directory, members of
-- "SSP Users" only, first by employeeNumber, then by the login name template; open: AD, everyone,
-- by a NetBIOS login name template;
-- closed: disabled.
INSERT INTO customer (CustomerID, Name) VALUES (1, 'acme'), (2, 'beta'), (3, 'open'), (4, 'closed');
INSERT INTO customerproperty (CustomerID, PropertyKey, Value) VALUES
 (1, 'general.disabled', '0'),
 (1, 'pwdpolicy.maxFailedLogins', '3'),
 (1, 'pwdpolicy.minLength', '8'),
 (1, 'ldap.0.InternalDirectory', '1'),
 (1, 'ldap.0.PrimaryUrl', 'ldap://127.0.0.1:10389/dc=example,dc=org'),
 (1, 'ldap.0.LookupUser', 'cn=admin,dc=example,dc=org'),
 (1, 'ldap.0.LookupPassword', 'adminpw'),
 (1, 'ldap.0.Ssp.LoginNameTemplate', 'uid=%_USER_%,ou=people,dc=example,dc=org'),
 (2, 'general.disabled', '0'),
 (2, 'ldap.0.InternalDirectory', '0'),
 (2, 'ldap.0.PrimaryUrl', 'ldap://127.0.0.1:10389/dc=example,dc=org'),
 (2, 'ldap.0.LookupUser', 'cn=admin,dc=example,dc=org'),
 (2, 'ldap.0.LookupPassword', 'adminpw'),
 (2, 'ldap.0.AlternativeLoginField', 'employeeNumber'),
 (2, 'ldap.0.Ssp.LoginGroup', 'SSP Users'),
 (2, 'ldap.1.InternalDirectory', '0'),
 (2, 'ldap.1.PrimaryUrl', 'ldap://127.0.0.1:10389/dc=example,dc=org'),
 (2, 'ldap.1.LookupUser', 'cn=admin,dc=example,dc=org'),
 (2, 'ldap.1.LookupPassword', 'adminpw'),
 (2, 'ldap.1.Ssp.LoginNameTemplate', '%_USER_%@example.org'),
 (2, 'ldap.1.Ssp.LoginGroup', 'SSP Users'),
 (3, 'general.disabled', '0'),
 (3, 'ldap.0.InternalDirectory', '0'),
 (3, 'ldap.0.PrimaryUrl', 'ldap://127.0.0.1:10389/dc=example,dc=org'),
 (3, 'ldap.0.LookupUser', 'cn=admin,dc=example,dc=org'),
 (3, 'ldap.0.LookupPassword', 'adminpw'),
 (3, 'ldap.0.Ssp.LoginGroup', '*'),
 (3, 'ldap.0.Ssp.LoginNameTemplate', 'CORP\\%_USER_%'),
 (4, 'general.disabled', '1'),
 (4, 'ldap.0.InternalDirectory', '1'),
 (4, 'ldap.0.PrimaryUrl', 'ldap://127.0.0.1:10389/dc=example,dc=org'),
 (4, 'ldap.0.LookupUser', 'cn=admin,dc=example,dc=org'),
 (4, 'ldap.0.LookupPassword', 'adminpw'),
 (4, 'ldap.0.Ssp.LoginNameTemplate', 'uid=%_USER_%,ou=people,dc=example,dc=org');
INSERT INTO roleright (RoleName, RightName) VALUES ('SSP USER', 'ssp.device.view'), ('SSP USER', 'ssp.device.wipe');
