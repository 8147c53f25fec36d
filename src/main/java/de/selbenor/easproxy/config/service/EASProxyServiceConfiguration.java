/*
 * Holds the root of the service configuration as Simple XML reads it: an eas-proxy-service element
 * with one database connection element and a list of instance entries, each exposed through a
 * getter.
 */
package de.selbenor.easproxy.config.service;

import java.util.ArrayList;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "eas-proxy-service")
public class EASProxyServiceConfiguration {

	@Element
	private DatabaseConnection databaseConnection;

	@ElementList(entry = "instance")
	private ArrayList<InstanceDefinition> instanceList;

	public DatabaseConnection getDatabaseConnection() {
		return this.databaseConnection;
	}

	public ArrayList<InstanceDefinition> getInstanceList() {
		return this.instanceList;
	}
}
