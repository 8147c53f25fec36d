/*
 * The host's part of the SSP login, as the MDM server does it: logs "customer:user" in with a
 * password through JAAS (the login configuration "SSP" of stubs/ssp-jaas.conf names
 * SspLoginModule), prints the subject's principals and logs out. Exit code 0 when the login
 * succeeded, 1 when it was refused.
 *
 * Start (working directory with mdm.properties):
 *   java -Djava.security.auth.login.config=stubs/ssp-jaas.conf -cp CP stubs.SspLoginExample customer:user password
 */
package stubs;

import java.security.Principal;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

public class SspLoginExample {

    public static void main(String[] args) throws Exception {
        LoginContext context = new LoginContext("SSP", callbacks -> {
            for (Callback callback : callbacks) {
                if (callback instanceof NameCallback) {
                    ((NameCallback) callback).setName(args[0]);
                } else if (callback instanceof PasswordCallback) {
                    ((PasswordCallback) callback).setPassword(args[1].toCharArray());
                }
            }
        });
        try {
            context.login();
        } catch (LoginException e) {
            System.out.println("login refused: " + e.getMessage());
            System.exit(1);
        }
        for (Principal principal : context.getSubject().getPrincipals()) {
            System.out.println("principal: " + principal);
        }
        context.logout();
        System.out.println("logged out, principals left: " + context.getSubject().getPrincipals().size());
    }
}
