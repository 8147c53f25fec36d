/*
 * Exercises SspLoginModule through a JAAS LoginContext, against an in-memory LDAP directory and a
 * database loaded from SQL scripts. start aligns the stored directory port with the server's real
 * one, sets mdm.properties and installs a Configuration that runs the module alone under SSP and
 * adds Refuse after it under any other name. Tests cover internal users, whose failed-login count
 * is kept in the pager attribute, plus lockout, the reasons logged in failedlogin, external users
 * in several name forms with group checks, and abort before commit. The directory and database are
 * shared by all tests, so several tests reset the pager or property they changed.
 */
package de.selbenor.ssp.loginmodule;

import static de.selbenor.testsupport.Sql.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.smartphone_solutions.jaas.SimpleGroup;
import com.smartphone_solutions.jaas.selfprovisioning.SSPPrincipal;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import de.selbenor.testsupport.MariaDb;

import java.io.File;
import java.nio.file.Files;
import java.security.Principal;
import java.util.Collections;
import java.util.Map;
import java.util.TreeSet;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.AppConfigurationEntry.LoginModuleControlFlag;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.LdapServerStub;

public class SspLoginModuleTest {

    /**
     * DN of the internal user whose pager count several tests set and read.
     */
    private static final String JDOE = "uid=jdoe,ou=people,dc=example,dc=org";
    private static InMemoryDirectoryServer ldap;
    private static String url;

    /** A second module that always fails, so that LoginContext aborts the SSP login before its commit. */
    public static class Refuse implements LoginModule {
        public void initialize(Subject s, javax.security.auth.callback.CallbackHandler h, Map<String, ?> st, Map<String, ?> o) {
        }

        public boolean login() throws LoginException {
            // Both modules are REQUIRED, so this exception fails the whole login and LoginContext
            // then calls abort on each module, SspLoginModule included.
            throw new LoginException("refused by the second module");
        }

        public boolean commit() {
            return false;
        }

        public boolean abort() {
            return true;
        }

        public boolean logout() {
            return true;
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the directory choose a free port, which start reads back with getListenPort.
        ldap = LdapServerStub.start(0, "dc=example,dc=org", "stubs/ssp-directory.ldif");
        url = MariaDb.createDatabase("stubs/ssp-schema.sql", "stubs/ssp-data.sql");
        // The loaded data refers to port 10389; REPLACE puts the real listen port into every
        // customer property value that contains it.
        MariaDb.execute(url, "UPDATE customerproperty SET Value = REPLACE(Value, ':10389/', ':" + ldap.getListenPort() + "/')");
        File dir = Files.createTempDirectory("ssp").toFile();
        MariaDb.writeProperties(dir, url, MariaDb.PASSWORD);
        // Points mdm.properties at the file in the folder given to writeProperties; stop clears
        // the property again.
        System.setProperty("mdm.properties", new File(dir, "mdm.properties").getPath());
        final AppConfigurationEntry ssp = new AppConfigurationEntry(SspLoginModule.class.getName(), LoginModuleControlFlag.REQUIRED,
                Map.of("dsJndiName", "java:/MDMDS"));
        final AppConfigurationEntry refuse = new AppConfigurationEntry(Refuse.class.getName(), LoginModuleControlFlag.REQUIRED, Map.of());
        Configuration.setConfiguration(new Configuration() {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                // SSP gives the module alone; every other name, such as SSP-ABORT, gives the
                // module followed by Refuse.
                return "SSP".equals(name) ? new AppConfigurationEntry[] {ssp} : new AppConfigurationEntry[] {ssp, refuse};
            }
        });
    }

    @AfterClass
    public static void stop() {
        // true also closes connections that are still open to the directory.
        ldap.shutDown(true);
        System.clearProperty("mdm.properties");
    }

    private static LoginContext context(String configuration, String name, String password) throws Exception {
        // The handler assumes callbacks[0] is a NameCallback and callbacks[1] a PasswordCallback;
        // any other order throws ClassCastException.
        return new LoginContext(configuration, new Subject(), (Callback[] callbacks) -> {
            ((NameCallback) callbacks[0]).setName(name);
            ((PasswordCallback) callbacks[1]).setPassword(password.toCharArray());
        });
    }

    /** Logs in and returns the principals' names, or the LoginException's message. */
    private static String login(String name, String password) throws Exception {
        LoginContext context = context("SSP", name, password);
        try {
            context.login();
        } catch (LoginException e) {
            // The failure comes back as text so tests can compare it the same way as a success.
            // When the module returns false, LoginContext reports 'Login Failure: all modules
            // ignored'; when the module throws, its own message is returned.
            return e.getMessage();
        }
        // TreeSet sorts the names so the string is stable, and logout clears the subject before
        // the next login.
        TreeSet<String> names = new TreeSet<String>();
        for (Principal p : context.getSubject().getPrincipals()) {
            names.add(p.getName());
        }
        context.logout();
        return names.toString();
    }

    private static String pager(String dn) throws Exception {
        // pager holds the failed-login count as a decimal string.
        return ldap.getEntry(dn).getAttributeValue("pager");
    }

    private static void setPager(String dn, int count) throws Exception {
        ldap.modify(dn, new Modification(ModificationType.REPLACE, "pager", String.valueOf(count)));
    }

    @Test
    public void internalRightPasswordLogsInWithRightsAndResetsTheFailedCount() throws Exception {
        // Starting from 2 failed attempts, a correct password must set the count back to 0.
        setPager(JDOE, 2);
        LoginContext context = context("SSP", "acme:jdoe", "Secret123");
        context.login();
        Subject subject = context.getSubject();
        SSPPrincipal principal = subject.getPrincipals(SSPPrincipal.class).iterator().next();
        assertEquals("jdoe", principal.getUserName());
        assertEquals("acme", principal.getCustomerName());
        TreeSet<String> groups = new TreeSet<String>();
        for (SimpleGroup group : subject.getPrincipals(SimpleGroup.class)) {
            for (Principal member : Collections.list(group.members())) {
                groups.add(group.getName() + "/" + member.getName());
            }
        }
        // CallerPrincipal holds the full customer:user name, and Roles holds the two rights
        // granted to this user in the data.
        assertEquals("[CallerPrincipal/acme:jdoe, Roles/ssp.device.view, Roles/ssp.device.wipe]", groups.toString());
        assertEquals("0", pager(JDOE));
        context.logout();
        // logout must remove every principal the module added to the subject.
        assertEquals(0, subject.getPrincipals().size());
    }

    @Test
    public void internalWrongPasswordFailsAndRaisesTheCountUntilTheLoginIsLocked() throws Exception {
        // From a count of 1, each wrong password adds one. At 3 even the right password fails, and
        // the failedlogin row for this customer then shows reason 2 where the wrong password gave
        // 1.
        setPager(JDOE, 1);
        assertEquals("Login Failure: all modules ignored", login("acme:jdoe", "wrong"));
        assertEquals("2", pager(JDOE));
        assertEquals("acme,jdoe,1", query(url, "SELECT CustomerName, UserName, Reason FROM failedlogin WHERE CustomerName = 'acme'"));
        assertEquals("Login Failure: all modules ignored", login("acme:jdoe", "wrong"));
        assertEquals("3", pager(JDOE));
        assertEquals("Login Failure: all modules ignored", login("acme:jdoe", "Secret123"));
        assertEquals("acme,jdoe,2", query(url, "SELECT CustomerName, UserName, Reason FROM failedlogin WHERE CustomerName = 'acme'"));
        // Resets the count so that later logins of this user are not locked.
        setPager(JDOE, 0);
    }

    @Test
    public void internalEntryWithSaltBindsWithTheHashAndAPasswordChangeIsFlagged() throws Exception {
        // An entry stored with a salt still accepts the clear password.
        assertEquals("[CallerPrincipal, Roles, acme:hashed]", login("acme:hashed", "Secret123"));
        // A 30-day maximum age combined with a pwdChangedTime of 0 makes the password overdue, so
        // the principal must report isNeedsPasswordChange.
        MariaDb.execute(url, "INSERT INTO customerproperty (CustomerID, PropertyKey, Value) VALUES (1, 'pwdpolicy.maxAgeDays', '30')");
        ldap.modify(JDOE, new Modification(ModificationType.REPLACE, "pwdChangedTime", "0"));
        LoginContext context = context("SSP", "acme:jdoe", "Secret123");
        context.login();
        assertTrue(context.getSubject().getPrincipals(SSPPrincipal.class).iterator().next().isNeedsPasswordChange());
        context.logout();
        MariaDb.execute(url, "DELETE FROM customerproperty WHERE PropertyKey = 'pwdpolicy.maxAgeDays'");
    }

    @Test
    public void disabledCustomerIsRefused() throws Exception {
        // The customer named closed is refused, and the refusal is logged with reason 3.
        assertEquals("Login Failure: all modules ignored", login("closed:jdoe", "Secret123"));
        assertEquals("closed,jdoe,3", query(url, "SELECT CustomerName, UserName, Reason FROM failedlogin WHERE CustomerName = 'closed'"));
    }

    @Test
    public void externalUserLogsInInEveryNameFormWhenMemberOfTheSspGroup() throws Exception {
        // The same external account is reached by DN, by mail, by domain\\name, by numeric id and
        // by plain name. The caller name keeps the form that was typed.
        assertEquals("[CallerPrincipal, Roles, beta:cn=Alice Smith,ou=staff,dc=example,dc=org]",
                login("beta:cn=Alice Smith,ou=staff,dc=example,dc=org", "AlicePw1"));
        assertEquals("[CallerPrincipal, Roles, beta:alice@example.org]", login("beta:alice@example.org", "AlicePw1"));
        assertEquals("[CallerPrincipal, Roles, beta:CORP\\alice]", login("beta:CORP\\alice", "AlicePw1"));
        assertEquals("[CallerPrincipal, Roles, beta:1001]", login("beta:1001", "AlicePw1"));
        assertEquals("[CallerPrincipal, Roles, beta:alice]", login("beta:alice", "AlicePw1"));
        assertEquals("Login Failure: all modules ignored", login("beta:alice", "wrong"));
    }

    @Test
    public void externalUserOutsideTheSspGroupIsRefusedUnlessTheGroupIsAStar() throws Exception {
        // A user outside the customer's SSP group is refused with reason 4, yet the same account
        // logs in under customer open, whose group setting is a star.
        assertEquals("Login Failure: all modules ignored", login("beta:carl", "CarlPw1"));
        assertEquals("beta,carl,4", query(url, "SELECT CustomerName, UserName, Reason FROM failedlogin WHERE CustomerName = 'beta' AND UserName = 'carl'"));
        assertEquals("[CallerPrincipal, Roles, open:carl]", login("open:carl", "CarlPw1"));
    }

    @Test
    public void nameWithoutSeparatorThrowsAndEmptyPasswordOrUnknownCustomerGiveFalse() throws Exception {
        // A missing colon and an empty customer part both make the module throw, so its own
        // message comes back rather than the 'all modules ignored' result.
        assertEquals("could not find customer/user seperator in username", login("jdoe", "Secret123"));
        assertEquals("could not find customer/user seperator in username", login(":jdoe", "Secret123"));
        // A blank password and an unknown customer end with the module returning false rather than
        // throwing.
        assertEquals("Login Failure: all modules ignored", login("acme:jdoe", " "));
        assertEquals("Login Failure: all modules ignored", login("nobody:jdoe", "Secret123"));
    }

    @Test
    public void abortBeforeCommitDiscardsTheLogin() throws Exception {
        LoginContext context = context("SSP-ABORT", "acme:jdoe", "Secret123");
        try {
            context.login();
            fail("login passed although the second module refused");
        } catch (LoginException e) {
            assertEquals("refused by the second module", e.getMessage());
        }
        // Even though the SSP module's login phase succeeded, abort leaves no principal in the
        // subject.
        assertEquals(0, context.getSubject().getPrincipals().size());
    }
}
