package de.selbenor.ssp.loginmodule;

import com.smartphone_solutions.jaas.CustomerData;
import com.smartphone_solutions.jaas.SimpleGroup;
import com.smartphone_solutions.jaas.SimplePrincipal;
import com.smartphone_solutions.jaas.SmPrincipal;
import com.smartphone_solutions.jaas.database.DBRequest;
import com.smartphone_solutions.jaas.selfprovisioning.SSPPrincipal;
import com.smartphone_solutions.jaas.selfprovisioning.SelfProvisioningLoginModule;
import com.smartphone_solutions.smartman.data.bo.Customer;
import com.smartphone_solutions.smartman.data.bo.CustomerSortFilter;
import com.smartphone_solutions.smartman.data.bo.LdapLookupBO;
import com.smartphone_solutions.smartman.data.bo.LdapLookupResult;
import com.smartphone_solutions.smartman.data.bo.LdapLookupResultInternal;
import com.smartphone_solutions.smartman.data.bo.LdapLookupSearchFilter;
import com.smartphone_solutions.smartman.data.bo.LdapServerConfig;
import com.smartphone_solutions.smartman.data.bo.exception.CreateException;
import com.smartphone_solutions.smartman.data.bo.exception.PasswordTooWeakException;
import com.smartphone_solutions.smartman.data.bo.wrapper.CustomerBO;
import com.smartphone_solutions.smartman.data.bo.wrapper.LdapLookupInternalBO;
import com.smartphone_solutions.smartman.data.bo.wrapper.LdapModifyBO;
import com.smartphone_solutions.smartman.tools.UserPasswordUtils;
import de.selbenor.base64.BASE64Decoder;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.LoginException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Custom JAAS login module to be used for self provisioning login.
 */
public class SspLoginModule implements SelfProvisioningLoginModule {
	/**
	 * Only one of the lookup helpers throws. getLdapResultByDn passes exceptions on because
	 * callers use them to detect bad credentials.
	 */
	private transient Log logger = LogFactory.getLog(getClass());
	private static final String DN_PREFIX_1 = "uid=";
	private static final String DN_PREFIX_2 = "cn=";
	/**
	 * Pattern.matches needs a full match, so ".*" on both sides makes these "contains a backslash"
	 * and "contains @".
	 */
	private static final String NETBIOS_REGEX = ".*\\\\.*";
	private static final String DNS_REGEX = ".*@.*";
	private static final String LDAP_FIELD_MAIL = "mail";
	/**
	 * The name of the option which must contain the jndi-name of the data
	 * source (ds) to use.
	 */
	private static final String ENV_DATASOURCE_JNDINAME = "dsJndiName";
	/**
	 * This must stay equal to the literal that logout searches for.
	 */
	private static final String PRINCIPAL_NAME_CALLER = "CallerPrincipal";
	private static final String PRINCIPAL_NAME_ROLE = "Roles";

	/**
	 * A configured SSP login group equal to this value skips the membership check.
	 */
	private static final String IGNORE_CHECK_SSP_MEMBERSHIP_GROUP = "*";
	private String dsJndiName;
	private Subject subject;
	private CallbackHandler handler;
	private boolean loginSucceeded;
	private boolean loginCommitted;

	/**
	 * Set only when a login succeeds. It holds the principal, the role group and the caller group,
	 * in that order.
	 */
	private List principalList = null;

	/**
	 * Initialisation: get the name of the datasource and reset the login state.
	 * 
	 * @param subject
	 *            the subject which will represent teh logged in user
	 * @param callbackHandler
	 *            passed by server, used to interchange data
	 * @param sharedState
	 *            passwd by server, not used
	 * @param options
	 *            passed by server, used to pass DS name
	 */
	public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState,
			Map<String, ?> options) {
		logger.debug("initialize()");

		this.subject = subject;
		this.handler = callbackHandler;
		this.dsJndiName = (String) options.get(ENV_DATASOURCE_JNDINAME);
		this.loginCommitted = false;
		this.loginSucceeded = false;
	}

	/**
	 * Login test: <br>
	 * <ul>
	 * <li>call callback to retrieve login data
	 * <li>get the customer and its ldap server configurations
	 * <li>try to login for each configuration
	 * </ul>
	 * 
	 * @return true if login succeeded
	 */
	public boolean login() throws LoginException {
		logger.info("login()");

		// Reset first so that a failure on any path leaves commit returning false.
		this.loginSucceeded = false;

		if (this.handler == null) {
			throw new LoginException("No CallbackHandler defined");
		}
		Callback[] callbacks = new Callback[2];
		NameCallback nameCallback = new NameCallback("Username");
		PasswordCallback passwordCallback = new PasswordCallback("Password", false);
		callbacks[0] = nameCallback;
		callbacks[1] = passwordCallback;

		String username = null;
		String password = null;
		String customername = null;

		try {
			this.handler.handle(callbacks);
			username = nameCallback.getName();
			// A null password becomes "", which the empty check below rejects.
			password = passwordCallback.getPassword() == null ? "" : new String(passwordCallback.getPassword());
			// The callback's copy is cleared once the password has been copied into a String.
			passwordCallback.clearPassword();
		} catch (Exception e) {
			logger.error("could not handle callbacks", e);
			throw new LoginException(e.getMessage());
		}

		// decode user name
		// Mandant:Benutzer
		int index = username == null ? -1 : username.indexOf(":");
		// An index below 1 rejects a missing name or colon (-1) and an empty customer part (0). Only
		// the first colon splits, so "acme:jdoe" gives customer "acme" and user "jdoe", while
		// "acme:a:b" gives user "a:b".
		if(index < 1) {
			String msg = "could not find customer/user seperator in username";
			logger.error(msg);
			throw new LoginException(msg);
		}
		customername = username.substring(0, index);
		username = username.substring(index + 1);
		// Empty or blank parts end the login with false rather than an exception.
		if (password == null || password.trim().length() == 0) {
			logger.warn("login with emtpy password");
			return false;
		}
		if (username == null || username.trim().length() == 0) {
			logger.warn("login with empty user name");
			return false;
		}
		if (customername == null || customername.trim().length() == 0) {
			logger.warn("login with empty customer name");
			return false;
		}

		Customer customer = null;
		try {
			CustomerBO customerBo = new CustomerBO();
			CustomerSortFilter filter = new CustomerSortFilter();
			filter.setNameForIEqual(customername);
			Customer[] customers = customerBo.getList(filter);
			if (customers == null || customers.length == 0) {
				logger.info("could not find customer with name \"" + customername + "\"");
				return false;
			}

			// Zero matches mean false, but several matches are an error that stops the login.
			if (customers.length > 1) {
				String msg = "found multiple customers with name=\"" + customername + "\", found " + customers.length
						+ " customers but should be exactly one";
				logger.error(msg);
				throw new LoginException(msg);
			}
			customer = customers[0];
		} catch (CreateException e) {
			String msg = "could not create customer bo";
			logger.error(msg, e);
			throw new LoginException(msg);
		} catch (Exception e) {
			String msg = "could not get list of customers";
			logger.error(msg, e);
			throw new LoginException(msg);
		}

		try {
			DBRequest smRequest = new DBRequest(this.dsJndiName);

			// Each attempt first clears earlier failure entries for this customer and user. Every
			// failure path below inserts a new one.
			smRequest.deleteFailedLoginEntries(customername, username);
			if (customer.isAccountDisabled()) {
				logger.warn("customer account is disabled, login denied (customer=\"" + customer + "\")");
				// Reason code 3 is used only for a disabled customer account. Code 2 marks
				// lockout, 1 a failed bind and 4 a missing group membership.
				smRequest.insertFailedLoginEntry(customer.getName(), username, "sspgui", 3, null);
				// Fail login
                return false;
			}

			Map<Integer, LdapServerConfig> ldapConfigs = customer.getLdapServerConfigs();
			logger.debug("customer \"" + customer + "\" has " + ldapConfigs.size() + " ldap configs");

			this.loginSucceeded = false;

			// Configs are tried in the map's iteration order, and the first success stops the
			// loop. A LoginException from any config aborts the whole login. Other exceptions deny
			// it.
			for (LdapServerConfig ldapConfig : ldapConfigs.values()) {
				if(ldapConfig.isInternalDirectory()){
					this.loginSucceeded = this.loginViaInternalLdap(ldapConfig, customer, username, password, smRequest);
				}else{
					this.loginSucceeded = this.loginViaExternalLdap(ldapConfig, customer, username, password, smRequest);
				}
				if (this.loginSucceeded) {
					break;
				}
			}
		} catch (LoginException e) {
			// Rethrown here so the general catch below does not turn it into a plain false.
			throw e;
		} catch (Exception e) {
			logger.error("failed to login", e);
			this.loginSucceeded = false;
		}
		if (!this.loginSucceeded) {
			logger.warn("login for user \"" + username + "\" failed");
		}
		return this.loginSucceeded;

	}

	
	/**
	 * Login-Procedure against the internal ldap directory
	 * 
	 * @return TRUE if login succeeded, FALSE if not
	 * @throws LoginException
	 */
	private boolean loginViaInternalLdap(LdapServerConfig config, Customer customer, String username,
			String pwd, DBRequest smRequest) throws LoginException {
		logger.debug("loginViaInternalLdap()");
		// quoteReplacement makes "$" and "\" in the user name literal. For example, the template
		// "uid=%_USER_%,ou=people,dc=example,dc=org" with "jdoe" gives
		// "uid=jdoe,ou=people,dc=example,dc=org".
		String dn = config.getSspLoginUserNameTemplate().replaceAll("%_USER_%",
				Matcher.quoteReplacement(username));
		
		LdapLookupResultInternal matchingResultInternal = getLdapResultInternalByDn(config, dn);
		if (matchingResultInternal == null) {
			logger.warn("could not find user \"" +dn+ "\" in internal ldap");
			return false;
		}
			Integer failedLoginCount = matchingResultInternal.getFailedLoginCount();
			Integer maxFailedLogin = customer.getPwdPolicyMaxFailedLogins();			
			// Lockout applies only when both values are set and the maximum is above 0. With a
			// maximum of 5, a stored count of 5 blocks the login, and a maximum of 0 turns lockout
			// off.
			if (failedLoginCount != null && maxFailedLogin != null
					&& maxFailedLogin.intValue() > 0 && failedLoginCount.intValue() >= maxFailedLogin.intValue() ) {
				logger.info("max number of failed logins is exceeded, trying next ldap server configuration");
				try {
					smRequest.insertFailedLoginEntry(customer.getName(), username, "sspgui", 2, null);
				} catch(Exception e) {
					String msg = "could not insert failed login entry for username \"" + username + "\" and customer \"" + customer.getName() + "\"";
					logger.error(msg, e);
					throw new LoginException(msg);
				}
				matchingResultInternal = null;
				return false;
			}
			
			
		
		//replace lookupuser and password to use dn & entered password
		String lookupUser = config.getLookupUser();
		String lookupUserPwd = config.getLookupPassword();
		// The config is changed in place so the next lookup binds as the user. The saved lookup
		// credentials are put back after the bind attempt.
		config.setLookupUser(dn);
		// Shortening happens after the lookup user is set, so the bind uses the full DN while the
		// search uses the shortened one.
		dn = shortenDn(dn, config);
		config.setLookupPassword(pwd);

		// With a salt present, the bind password is the PBKDF2 hash of the entered password rather
		// than the password itself. A null or empty salt leaves the plain password. A salt that
		// cannot be decoded aborts the whole login with a LoginException.
		String saltB64 = matchingResultInternal.getPbkdf2Salt();
		if(saltB64 != null && saltB64.length() > 0) {
			try {
				byte[] saltBytes = (new BASE64Decoder()).decodeBuffer(saltB64);
				String hashed = UserPasswordUtils.hashPasswordPBKDF2(pwd, saltBytes);
				config.setLookupPassword(hashed);
			} catch(Exception e) {
				String msg = "could not base64 decode PBKDF2 salt (\"" + saltB64 + "\") for username \"" + username + "\" and customer \"" + customer.getName() + "\"";
				logger.error(msg, e);
				throw new LoginException(msg);
			}
		}

		LdapLookupResult dnResult = null;
		try {
			// Any exception from the user bind counts as wrong credentials. It raises the stored
			// failure count and records reason code 1.
			dnResult = getLdapResultByDn(config, dn);
		} catch(Exception e) {
			// ok, some error ocurred, so the login failed
			//Reset lookupuser & pwd
			config.setLookupUser(lookupUser);
			config.setLookupPassword(lookupUserPwd);
			// A missing count counts as 0, so the first failure writes 1.
			int tmpFailedLoginCount = matchingResultInternal.getFailedLoginCount() != null ? matchingResultInternal.getFailedLoginCount() : 0;
			setFailedLoginCount(tmpFailedLoginCount + 1, matchingResultInternal, config);
			try {
				smRequest.insertFailedLoginEntry(customer.getName(), username, "sspgui", 1, null);
				return false;
			} catch(Exception ex) {
				String msg = "could not insert failed login entry for username \"" + username + "\" and customer \"" + customer.getName() + "\"";
				logger.error(msg, ex);
				throw new LoginException(msg);
			}
		}
		// Check success
		if (dnResult == null) {
			return false;
		}else{
			//Reset lookupuser & pwd
			config.setLookupUser(lookupUser);
			config.setLookupPassword(lookupUserPwd);
			
			// Reset the failed logins after a successful login
			setFailedLoginCount(0, matchingResultInternal, config);
			SSPPrincipal principal = null;
			CustomerData customerData = null;
			SimpleGroup group = null;
			try {
				smRequest.deleteFailedLoginEntries(customer.getName(), username);
			} catch(Exception e) {
				String msg = "could not delete failed login entries for username \"" + username + "\" and customer \"" + customer.getName() + "\"";
				logger.error(msg, e);
				throw new LoginException(msg);
			}
			try {
				customerData = smRequest.requestCustomerData(customer.getName());
				customerData.setUserName(username);
				// Every SSP login gets the fixed role "SSP USER" with id 1. Its rights come from
				// the database, not from LDAP.
				customerData.setRole("SSP USER");
				customerData.setRoleId(1);
				String[] rights = smRequest.requestSSPUserRights();
				group = new SimpleGroup(PRINCIPAL_NAME_ROLE);
				for(int i = 0; i < rights.length; i++) {
					group.addMember(new SimplePrincipal(rights[i]));
				}
				principal = new SSPPrincipal(customerData);
			} catch(Exception e) {
				String msg = "could not create ssp principal";
				logger.error(msg, e);
				throw new LoginException(msg);
			}

			principal.setLdapServerConfig(config);
			principal.setLookupResult(dnResult);
			principal.setInternalLookupResult(matchingResultInternal);

			// The complexity check gets the entered plain password, never the PBKDF2 hash used for
			// the bind.
			boolean needsPasswordChange = isPasswordChangeNeeded(customer, matchingResultInternal, pwd);
			principal.setNeedsPasswordChange(needsPasswordChange);
			principal.setSspUsername(username);

			SimpleGroup callerPrincipal = new SimpleGroup(PRINCIPAL_NAME_CALLER);
			callerPrincipal.addMember(principal);


			this.principalList = new ArrayList();
			this.principalList.add(principal);
			this.principalList.add(group);
			this.principalList.add(callerPrincipal);

			customerData.setTime(new Date(System.currentTimeMillis()));

			return true;

					
		}
	}


	/**
	 * Login-Procedure by LDAP<br><br>
	 * Based on the "Distinguished Name" (DN)
	 * 
	 * @param config
	 *            object holding data about the LDAP server
	 * @param customer
	 *            customer
	 * @param username
	 *            user to test
	 * @param pwd
	 *            password to test
	 * @return TRUE if login succeeded, FALSE if not
	 * @throws LoginException 
	 */
	private boolean loginViaExternalLdap(LdapServerConfig config, Customer customer, String username, String pwd, DBRequest smRequest) throws LoginException {
		logger.debug("loginViaExternalLdap()");
		Map<Integer, LdapServerConfig> ldapConfigs = customer.getLdapServerConfigs();
		logger.debug("customer \"" + customer + "\" has " + ldapConfigs.size() + " ldap configs");
		LdapLookupResult matchingResult = null;
		String dn = "";
		String dns = "";
		String netbios = "";
		boolean loginViaDns = false;
		boolean loginViaNetbios = false;
		String sAMAccountName = null;

		// The forms are checked in a fixed order: DN prefix, then "@", then backslash, then the
		// alternative login field, then the template. When the alternative field is "mail", an
		// address skips the "@" branch and is searched in that field. The prefix test is
		// case-insensitive, so "UID=" also matches.
		if (username.toLowerCase().startsWith(DN_PREFIX_1) || username.toLowerCase().startsWith(DN_PREFIX_2)) {
			logger.debug("login with fully entered dn");
			dn = username;
		} else if(Pattern.matches(DNS_REGEX, username.toLowerCase()) && !LDAP_FIELD_MAIL.equalsIgnoreCase(config.getAlternativeLoginField())) {
			logger.debug("login with fully entered dns");
			loginViaDns = true;		
			dns = username;

			//get samaccount from dns to retrieve ldap configuration
			String[] splitted = username.split("@");
			if(splitted.length != 2){
				String msg = "could not retrieve valid samaccount name from login data";
				logger.warn(msg);
				throw new LoginException(msg);
			}
			sAMAccountName = splitted[0];					
			LdapLookupResult sAMAccountNameResult = getLdapResultBysAMAccountName(config, sAMAccountName);
			if (sAMAccountNameResult == null) {
				logger.debug("could not find a matching dn with entered sAMAccountName");
				return false;
			}
			dn = sAMAccountNameResult.getDistinguishedName(); // returns dn
		} else if(Pattern.matches(NETBIOS_REGEX, username.toLowerCase())) {
			logger.debug("login with fully entered netbios");
			loginViaNetbios = true;
			netbios = username;
			//get samaccount from netbios to retrieve ldap configuration
			String[] splitted = username.split("\\\\");
			if(splitted.length != 2){
				String msg = "could not retrieve valid samaccount name from login data";
				logger.warn(msg);
				throw new LoginException(msg);
			}
			sAMAccountName = splitted[1];
			LdapLookupResult sAMAccountNameResult = getLdapResultBysAMAccountName(config, sAMAccountName);       
			if (sAMAccountNameResult == null) {
				logger.debug("could not find a matching dn with entered sAMAccountName");
				return false;
			}
			dn = sAMAccountNameResult.getDistinguishedName(); // returns dn
		} else if((config.getAlternativeLoginField() != null) && (config.getAlternativeLoginField().length() > 0)) {
			logger.debug("login with alternative login field \"" + config.getAlternativeLoginField() + "\"");
			LdapLookupResult alternativeLoginFieldResult = getLdapResultWithAlternativeLoginField(config, username);
			if(alternativeLoginFieldResult == null) {
				logger.debug("could not find a matching dn with alternative login field and entered username \"" + username + "\"");
				return false;
			}
			dn = alternativeLoginFieldResult.getDistinguishedName();
		} else {
			// Build the complete userName	using the ldap-specific login template		
			String loginTemplate = config.getSspLoginUserNameTemplate();
			if (loginTemplate == null || loginTemplate.length() == 0) {
				logger.debug("no login template for ldap config " + config.getServerId() + " defined");
				return false;
			}				
			String qualifiedUsername = username;
			logger.debug("using login template \"" + loginTemplate + "\"");
			qualifiedUsername = loginTemplate.replaceAll("%_USER_%",
					Matcher.quoteReplacement(username));

			//check if dn / cn / samaccount / dns?
			if(qualifiedUsername.toLowerCase().startsWith(DN_PREFIX_1) || qualifiedUsername.toLowerCase().startsWith(DN_PREFIX_2)) {
				logger.debug("login with dn");
				//get dn to retrieve ldap configuration
				dn = qualifiedUsername;
			} else if(Pattern.matches(DNS_REGEX, qualifiedUsername.toLowerCase())) {
				logger.debug("login with dns");
				loginViaDns = true;
				dns = qualifiedUsername;
				String[] splitted = qualifiedUsername.split("@");
				if(splitted.length != 2){
					String msg = "could not retrieve valid samaccount name from login data";
					logger.warn(msg);
					throw new LoginException(msg);
				}
				sAMAccountName = splitted[0];					
				LdapLookupResult sAMAccountNameResult = getLdapResultBysAMAccountName(config, sAMAccountName);
				if (sAMAccountNameResult == null) {
					logger.debug("could not find a matching dn with entered sAMAccountName");
					return false;
				}
				dn = sAMAccountNameResult.getDistinguishedName(); // returns dn
			} else if(Pattern.matches(NETBIOS_REGEX, qualifiedUsername.toLowerCase())) {
				logger.debug("login with netbios");
				netbios = qualifiedUsername;
				loginViaNetbios = true;
				String[] splitted = qualifiedUsername.split("\\\\");
				if(splitted.length != 2){
					String msg = "could not retrieve valid samaccount name from login data";
					logger.warn(msg);
					throw new LoginException(msg);
				}
				sAMAccountName = splitted[1];
				LdapLookupResult sAMAccountNameResult = getLdapResultBysAMAccountName(config, sAMAccountName);
				if (sAMAccountNameResult == null) {
					logger.debug("could not find a matching dn with entered sAMAccountName");
					return false;
				}
				dn = sAMAccountNameResult.getDistinguishedName(); // returns dn
			} else {
				logger.debug("login with cn");
				// The search uses the entered name, not the template result.
				LdapLookupResult cnResult = getLdapResultByCn(config, username);
				if(cnResult == null) {
					logger.debug("could not find a matching dn with entered cn");
					return false;
				}
				dn = cnResult.getDistinguishedName();
			}
		}

		// replace lookupuser and password to use dn & entered password
		String lookupUser = config.getLookupUser();
		String lookupUserPwd = config.getLookupPassword();
		// DNS and NetBIOS logins bind with the form as entered. Only the DN form binds with the DN
		// and has it shortened.
		if(loginViaDns){
			logger.debug("set dns as lookup user");
			config.setLookupUser(dns);
		}else if(loginViaNetbios){
			logger.debug("set netbios as lookup user");
			config.setLookupUser(netbios);
		}else{
			logger.debug("set dn as lookup user");
			config.setLookupUser(dn);
			dn = shortenDn(dn, config);
		}
		config.setLookupPassword(pwd);

		LdapLookupResult dnResult = null;

		Set<String> groupsOfExternalResult = new HashSet<>();

		try {
			// testing external user's username && password
			logger.debug("get dn result with users credentials");
			// This is the first of two lookups. It binds with the user's credentials to prove the
			// password. A null result throws at getMemberOfGroups and is handled as a failed
			// login.
			dnResult = getLdapResultByDn(config, dn);
			groupsOfExternalResult.addAll(dnResult.getMemberOfGroups());

		} catch(Exception e) {
			// ok, some error ocurred, so the login failed
			logger.debug("could not get dn result with users credentials");
			// External failures only add a database entry with code 1. No counter is kept in the
			// directory.
			try {
				smRequest.insertFailedLoginEntry(customer.getName(), username, "sspgui", 1, null);
			}catch(Exception ex) {
				String msg = "could not insert failed login entry for username \"" + username + "\" and customer \"" + customer.getName() + "\"";
				logger.error(msg, ex);
				throw new LoginException(msg);
			}
			return false;
		}

		// now, login with lookup user
		config.setLookupPassword(lookupUserPwd);
		config.setLookupUser(lookupUser);

		dnResult = null;
		try {
			logger.debug("get users dn with look up user");
			dnResult = getLdapResultByDn(config, dn);
			
			// If the lookup user could not query memberOf groups raise warning
			if(dnResult.getMemberOfGroups().isEmpty()) {
				logger.warn("lookup user could not query ldap groups for user \"" + dnResult.getCommonName() + "\"");
			}
			
			groupsOfExternalResult.addAll(dnResult.getMemberOfGroups());  
		} catch(Exception e) {
			// If this lookup fails, login is denied without recording a failed login entry.
			logger.warn("could not find matching entry at ldap server id " + config.getServerId() + " and customer id " + customer.getId(), e);
			return false;
		}

		// Check success: the entry must be a member of the SSP login group
		if (dnResult != null) {
				// Check group membership
				logger.debug("found a matching entry, checking membership of ssp group");
			
				boolean isSspMember = false;
				// "*" turns the group check off. Otherwise a group name must equal the configured
				// group, ignoring case.
				if (!IGNORE_CHECK_SSP_MEMBERSHIP_GROUP.equals(config.getSspLoginGroup())) {
					for (String group : groupsOfExternalResult) {
						if (group.equalsIgnoreCase(config.getSspLoginGroup())) {
							logger.debug("entry is member of ssp group");
							isSspMember = true;
							break;
						}
					}
				} else {
					isSspMember = true;
				}
				
				// login DENIED
				if (!isSspMember) {
					logger.warn("cn \"" + dnResult.getCommonName() + "\" is not member of ssp group");

					try {
						smRequest.insertFailedLoginEntry(customer.getName(), username, "sspgui", 4, null);
						return false;
					} catch(Exception e) {
						String msg = "could not insert failed login entry for username \"" + username + "\" and customer \"" + customer.getName() + "\"";
						logger.error(msg, e);
						throw new LoginException(msg);
					}
			}
			
			// success, ldapResult is set
			matchingResult = dnResult;
		}
		if (matchingResult == null) {
			String msg = "could not find a matching ldap entry";
			logger.debug(msg);
			return false;
		}
		SSPPrincipal principal = null;
		CustomerData customerData = null;
		SimpleGroup group = null;
		try {
			smRequest.deleteFailedLoginEntries(customer.getName(), username);
		} catch(Exception e) {
			String msg = "could not delete failed login entries for username \"" + username + "\" and customer \"" + customer.getName() + "\"";
			logger.error(msg, e);
			throw new LoginException(msg);
		}
		try {
			customerData = smRequest.requestCustomerData(customer.getName());
			customerData.setUserName(username);
			customerData.setRole("SSP USER");
			customerData.setRoleId(1);
			String[] rights = smRequest.requestSSPUserRights();
			group = new SimpleGroup(PRINCIPAL_NAME_ROLE);
			for(int i = 0; i < rights.length; i++) {
				group.addMember(new SimplePrincipal(rights[i]));
			}
			principal = new SSPPrincipal(customerData);
		} catch(Exception e) {
			String msg = "could not create ssp principal";
			logger.error(msg, e);
			throw new LoginException(msg);
		}

		// External principals carry no internal lookup result and no password-change flag.
		principal.setLdapServerConfig(config);
		principal.setLookupResult(matchingResult);
		principal.setSspUsername(username);

		SimpleGroup callerPrincipal = new SimpleGroup(PRINCIPAL_NAME_CALLER);
		callerPrincipal.addMember(principal);

		this.principalList = new ArrayList();
		this.principalList.add(principal);
		this.principalList.add(group);
		this.principalList.add(callerPrincipal);

		customerData.setTime(new Date(System.currentTimeMillis()));

		return true;
	}
	
	/**
	 * Search for a matching ldap result with the given common name.
	 * 
	 * @param config
	 *            LDAP server configuration data
	 * @param cn
	 *            cn to search for.
	 * @return a ldap lookup result or null, if no appropriate result was
	 *         found
	 */
	private LdapLookupResult getLdapResultByCn(LdapServerConfig config, String cn) {
		// Zero or several matches, or a connection error, all give null. The connection is always
		// closed.
		logger.debug("getLdapResultByCn()");
		LdapLookupBO ldapBo = null;
		LdapLookupResult result = null;
		LdapLookupSearchFilter filter = new LdapLookupSearchFilter();
		filter.setCommonName(cn);
		try {
			try {
				ldapBo = new LdapLookupBO();
				ldapBo.connect(config);
				LdapLookupResult[] results = ldapBo.getList(filter);
				if (results == null || results.length == 0) {
					logger.warn("could not find a matching ldap entry with cn \"" + cn + "\" and serverid=" + config.getServerId());
					return result;
				}
				if (results.length > 1) {
					logger.warn("found multiple ldap entries with cn \"" + cn + "\" and serverid=" + config.getServerId() + ", found " + results.length + " entries but should be exactly one");
					return result;
				}
				result = results[0];
			} catch (Exception e) {
				logger.error("connect to ldap server failed [" + e.getMessage() + "]");
			}
		} finally {
			if (ldapBo != null) {
				try {
					ldapBo.close();
				} catch (Exception e) {
					logger.warn("could not close ldap connection", e);
				}
			}
		}
		return result;
	}
	
	/**
	 * Search for a matching ldap result with the configured
	 * alternative login field e.g. pager, employeeID, employeeNumber etc.
	 * 
	 * @param config
	 *            LDAP server configuration data
	 * @param username
	 *            value to search for in the alternative login field.
	 * @return a ldap lookup result or null, if no appropriate result was
	 *         found
	 */
	private LdapLookupResult getLdapResultWithAlternativeLoginField(LdapServerConfig config, String username) {
		logger.debug("getLdapResultWithAlternativeLoginField()");
		LdapLookupBO ldapBo = null;
		LdapLookupResult result = null;
		try {
			try {
				ldapBo = new LdapLookupBO();
				ldapBo.connect(config);
				// The configured field name is passed as the attribute to match the entered value
				// against.
				result = ldapBo.getDetailedByGuid(username, config.getAlternativeLoginField());
			} catch (Exception e) {
				logger.error("connect to ldap server failed [" + e.getMessage() + "]");
			}
		} finally {
			if (ldapBo != null) {
				try {
					ldapBo.close();
				} catch (Exception e) {
					logger.warn("could not close ldap connection", e);
				}
			}
		}
		return result;
	}
	/**
	 * Search for a matching ldap result with the given sAMAccountName.
	 * 
	 * @param config
	 *            LDAP server configuration data
	 * @param sAMAccountName
	 *            sAMAccountName to search for.
	 * @return a ldap lookup result or null, if no appropriate result was
	 *         found
	 */
	private LdapLookupResult getLdapResultBysAMAccountName(LdapServerConfig config, String sAMAccountName) {
		logger.debug("getLdapResultBysAMAccountName()");
		LdapLookupBO ldapBo = null;
		LdapLookupResult result = null;
		LdapLookupSearchFilter filter = new LdapLookupSearchFilter();
		filter.setSAMAccountName(sAMAccountName);
		try {
			try {
				ldapBo = new LdapLookupBO();
				ldapBo.connect(config);
				LdapLookupResult[] results = ldapBo.getList(filter);
				if (results == null || results.length == 0) {
					logger.warn("could not find a matching ldap entry with sAMAccountName \"" + sAMAccountName + "\" and serverid=" + config.getServerId());
					return result;
				}
				if (results.length > 1) {
					logger.warn("found multiple ldap entries with sAMAccountName \"" + sAMAccountName + "\" and serverid=" + config.getServerId() + ", found " + results.length + " entries but should be exactly one");
					return result;
				}
				result = results[0];
			} catch (Exception e) {
				logger.error("connect to ldap server failed [" + e.getMessage() + "]");
			}
		} finally {
			if (ldapBo != null) {
				try {
					ldapBo.close();
				} catch (Exception e) {
					logger.warn("could not close ldap connection", e);
				}
			}
		}
		return result;
	}

	/**
	 * Search for a matching ldap result with the given distinguished name.
	 * 
	 * @param config
	 *            LDAP server configuration data
	 * @param dn
	 *            DN to search for.
	 * @return a ldap lookup result or null, if no appropriate result was
	 *         found
	 */
	private LdapLookupResult getLdapResultByDn(LdapServerConfig config, String dn) throws Exception {
		logger.debug("getLdapResultByDn()");
		LdapLookupBO ldapBo = null;
		LdapLookupResult result = null;
		try {
			ldapBo = new LdapLookupBO();
			ldapBo.connect(config);
			result = ldapBo.getDetailedByDN(dn);
		} catch (Exception e) {
			logger.warn("connect to ldap server failed [" + e.getMessage() + "]");
			throw e;
		} finally {
			if (ldapBo != null) {
				try {
					ldapBo.close();
				} catch (Exception e) {
					logger.warn("could not close ldap connection", e);
				}
			}
		}
		return result;
	}

	
	/**
	 * Search for a matching ldap result in the internal directory with the given DN.
	 * 
	 * @return a ldap lookup result or null, if no appropriate result was
	 *         found
	 */
	private LdapLookupResultInternal getLdapResultInternalByDn(LdapServerConfig config, String dn) {
		logger.debug("getLdapResultinternalByDn()");
		
		// Non-internal configs always yield null, and errors are logged and also give null. The
		// caller treats both the same as an unknown user.
		if(!config.isInternalDirectory()){
			return null;
		}
		
		LdapLookupInternalBO lookupInternalBO = null;
		LdapLookupResultInternal result = null;
		try {
			try {
				lookupInternalBO = new LdapLookupInternalBO();
				lookupInternalBO.connect(config);
				result = lookupInternalBO.getDetailedByDN(dn);
			} catch(Exception e) {
				String msg = "could not get internal ldap result for dn=\"" + dn + "\"";
				logger.error(msg ,e);
			}
		} finally {
			if(lookupInternalBO != null) {
				try {
					lookupInternalBO.close();
				} catch(Exception e) {
					logger.error("could not close internal ldap connection", e);
				}
			}
		}
		
		return result;
		
	}

	/**
	 * Commits the role data to the jaas management
	 * 
	 * @return true if successful
	 */
	public boolean commit() throws LoginException {
		// loginSucceeded is true only after a login path has filled principalList, so the list is
		// non-null here.
		if(!this.loginSucceeded) {
			return false;
		}
		// Principals are added only when they are not all present already, so a repeated commit
		// adds nothing new.
		if(!this.subject.getPrincipals().containsAll(this.principalList)) {
			this.subject.getPrincipals().addAll(this.principalList);
		}
		this.loginCommitted = true;
		return true;
	}

	/**
	 * Removes the role data from the JAAS management
	 * 
	 * @return true if successful
	 */
	public boolean abort() throws LoginException {
		if (!this.loginSucceeded) {
			return false;
		} else {
			// Before commit there is nothing on the subject, so the state is just discarded. After
			// commit, logout removes the principals.
			if (!this.loginCommitted) {
				this.loginSucceeded = false;
				this.principalList = null;
			} else {
				logout();
			}
			return true;
		}
	}

	/**
	 * get the logged in Principal and log the user out
	 * 
	 * @return true if logout successful
	 * @throws LoginException
	 *             if the principals could not be removed from the subject
	 */
	public boolean logout() throws LoginException {
		boolean result = false;
		// This acts only if the subject holds a "CallerPrincipal" group with an SmPrincipal
		// member. Otherwise it returns false and leaves the state unchanged.
		Set<SimpleGroup> principalSet = this.subject.getPrincipals(SimpleGroup.class);
		Iterator<SimpleGroup> iter = principalSet.iterator();
		while(iter.hasNext()) {
			SimpleGroup group = iter.next();
			if(group.getName().equals("CallerPrincipal")) {
				Enumeration<Principal> enumeration = group.members();
				while(enumeration.hasMoreElements()) {
					Object obj = enumeration.nextElement();
					if(obj instanceof SmPrincipal) {
						SmPrincipal principal = (SmPrincipal) obj;
						// any cleanup steps go here.
						try {
							this.subject.getPrincipals().removeAll(this.principalList);
							this.loginCommitted = false;
							this.loginSucceeded = false;
							this.principalList = null;
							result = true;
						} catch(Exception e) {
							throw new LoginException("Could not logout user \"" + principal.getUserName() + "\" from customer \"" + principal.getCustomerName() + "\"");
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * removes the base part given by the primary url and a trailing "," from the DN
	 * 
	 * @param dn
	 *            to shorten
	 * @return shortendet dn
	 */
	private String shortenDn(String dn, LdapServerConfig ldapServerconfig) {
		String shortendedDn = dn;

		// remove base url
		String ldapUrl = ldapServerconfig.getPrimaryUrl();
		int pos = ldapUrl.lastIndexOf("/");
		if (pos != -1) {
			ldapUrl = ldapUrl.substring(pos + 1);
		}
		// A literal, case-sensitive replace of every occurrence. For example,
		// "uid=jdoe,ou=people,dc=example,dc=org" becomes "uid=jdoe,ou=people,", and then
		// "uid=jdoe,ou=people" once the comma is removed.
		shortendedDn = shortendedDn.replace(ldapUrl, "");
		// remove trailing comma
		if (shortendedDn.endsWith(",")) {
			shortendedDn = shortendedDn.substring(0, shortendedDn.length() - 1);
		}

		return shortendedDn;
	}

	/**
	 * Stores the failed login count of the user in the internal directory
	 * 
	 * @throws LoginException
	 */
	private void setFailedLoginCount(Integer count, LdapLookupResultInternal ldapLookupResultInternal, LdapServerConfig ldapServerconfig) throws LoginException {

		logger.debug("setFailedLoginCount");

		LdapModifyBO ldapModifyBO = null;
		
		try {
			ldapModifyBO = new LdapModifyBO();
			ldapModifyBO.connect(ldapServerconfig);
	
			Map<String, String> userMods = new HashMap<String, String>();
			// The count is stored as a decimal string in the "pager" attribute of the user's
			// entry.
			userMods.put("pager", String.valueOf(count));
			ldapModifyBO.updateUser(ldapLookupResultInternal.getDistinguishedName(), userMods);
		} catch(Exception e) {
			String msg = "could not set failed login count for dn\"" + ldapLookupResultInternal.getDistinguishedName() + "\"";
			logger.error(msg, e);
			throw new LoginException(msg);
		} finally {
			if(ldapModifyBO != null) {
				try {
					ldapModifyBO.close();
				} catch(Exception e) {
					logger.error("could not close internal ldap server connection", e);
				}
			}
		}
		
		return;
	}

	/**
	 * Checks if the users password is meant to be changed, this happens when
	 * the entry is flagged for a password change, the password is too weak
	 * or the password is expired
	 * 
	 * @return true if password change is needed
	 * @throws LoginException
	 */
	private boolean isPasswordChangeNeeded(Customer customer, LdapLookupResultInternal result, String enteredPassword) throws LoginException {
		boolean passwordChangeNeeded = false;
		try {
			//0) Check if PasswordChange is needed by the flag
			passwordChangeNeeded = result.isNeedsPasswordChange();
			if(passwordChangeNeeded) {
				logger.debug("dn\"" + result.getDistinguishedName() + "\" needs password change");
			}
			//1) Check if password is complex enough before
			CustomerBO customerBO = new CustomerBO();
			// A weak password throws PasswordTooWeakException, which forces true and skips the
			// expiry check. Otherwise the result is the flag OR expiry.
			customerBO.checkPasswordComplexity(enteredPassword, customer, result, false);
			//2) Check if password is expired
			passwordChangeNeeded |= customerBO.isPasswordExpired(customer, result);
			if(passwordChangeNeeded) {
				logger.debug("password for dn\"" + result.getDistinguishedName() + "\" is expired");
			}
		} catch(PasswordTooWeakException e) {
			logger.debug("password for dn\"" + result.getDistinguishedName() + "\" is too weak");
			passwordChangeNeeded = true;
		} catch(Exception e) {
			String msg = "could not check password change needed for dn\"" + result.getDistinguishedName() + "\"";
			logger.error(msg, e);
			throw new LoginException(msg);
		}
		return passwordChangeNeeded;
	}
}
