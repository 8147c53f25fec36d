/*
 * Simple XML mapping of the databaseConnection element. The driver class and JDBC URL are required
 * attributes; user name and password may be missing.
 */
package de.selbenor.easproxy.config.service;

import de.selbenor.easproxy.config.EncryptedValue;

import org.simpleframework.xml.Attribute;

/**
 * The databaseConnection element of the older configuration. databaseName is the JDBC URL, and
 * the password is stored in the encrypted form that EncryptedValue makes.
 */
public class DatabaseConnection {

	@Attribute(name = "databaseDriverClassName")
	private String databaseDriverClassName;
	@Attribute(name = "databaseName")
	private String databaseName;
	@Attribute(name = "username", required = false)
	private String username;
	@Attribute(name = "password", required = false)
	private String password;

	public String getDatabaseDriverClassName() {
		return this.databaseDriverClassName;
	}

	public String getDatabaseName() {
		return this.databaseName;
	}

	public String getUsername() {
		return this.username;
	}

	/**
	 * Decrypts on every call, so the plain password is never held in a field.
	 */
	public String getPassword() {
		return EncryptedValue.decryptValue(this.password);
	}
}
