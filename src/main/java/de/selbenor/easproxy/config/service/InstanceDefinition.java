/*
 * Maps one instance element, whose id attribute is required and whose name attribute is optional,
 * and fills in a fallback name once Simple XML has finished reading it.
 */
package de.selbenor.easproxy.config.service;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.core.Commit;

public class InstanceDefinition {

	@Attribute(name = "id")
	private int instanceId;
	@Attribute(name = "name", required = false)
	private String instanceName;

	/**
	 * Simple XML calls this after the attributes are set, so a missing or blank name becomes, for
	 * id 7, the name "id:7".
	 */
	@Commit
	private void commit() {
		if (this.instanceName == null || this.instanceName.trim().isEmpty()) {
			this.instanceName = "id:" + this.instanceId;
		}
	}

	public int getInstanceId() {
		return this.instanceId;
	}

	public String getInstanceName() {
		return this.instanceName;
	}

	@Override
	public String toString() {
		return String.format("[id:%d, name:'%s']", this.instanceId, this.instanceName);
	}
}
