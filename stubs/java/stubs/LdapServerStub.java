/*
 * LDAP server for the SSP login module's tests and runs: the in-memory directory server of the
 * UnboundID LDAP SDK on a loopback port, loaded from an LDIF file, schema checks off. Active
 * Directory, which the module's DNS and NetBIOS logins were written for, also accepts
 * "user@domain" and DOMAIN-backslash-user as bind names; this server maps such a name to the entry with
 * that sAMAccountName before the bind, and binds every other name as a DN.
 *
 * Start: java -cp CP stubs.LdapServerStub PORT BASE_DN LDIF_FILE
 */
package stubs;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.SimpleBindRequest;

import java.net.InetAddress;
import java.util.List;

public class LdapServerStub {

    public static InMemoryDirectoryServer start(int port, String baseDn, String ldifFile) throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(baseDn);
        // Schema checking is off, so entries that Active Directory's schema would reject still
        // load from the LDIF.
        config.setSchema(null);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), port, null));
        final InMemoryDirectoryServer[] server = new InMemoryDirectoryServer[1];
        config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
            @Override
            public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) {
                String name = request.getRequest().getBindDN();
                // Only the part before the at sign or after the backslash is kept, so any domain
                // part binds here, whereas Active Directory checks it.
                String account = name.contains("@") ? name.substring(0, name.indexOf('@'))
                        : name.contains("\\") ? name.substring(name.indexOf('\\') + 1) : null;
                if (account == null) {
                    return;
                }
                try {
                    List<SearchResultEntry> entries = server[0].search(baseDn, SearchScope.SUB,
                            Filter.createEqualityFilter("sAMAccountName", account)).getSearchEntries();
                    if (entries.size() == 1) {
                        request.setRequest(new SimpleBindRequest(entries.get(0).getDN(), request.getRequest().getPassword().getValue()));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        server[0] = new InMemoryDirectoryServer(config);
        server[0].importFromLDIF(true, ldifFile);
        server[0].startListening();
        return server[0];
    }

    public static void main(String[] args) throws Exception {
        InMemoryDirectoryServer server = start(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("LDAP server listening on 127.0.0.1:" + server.getListenPort());
    }
}
