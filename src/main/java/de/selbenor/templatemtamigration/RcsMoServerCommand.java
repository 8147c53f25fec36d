/*
 * Mutable holder for one server command record, with the same fields as the client command but
 * holding RcsMoServerCommandParam entries. Only getters and setters exist. The params list is kept
 * by reference, so a caller that changes the list it passed in also changes this object.
 */
package de.selbenor.templatemtamigration;

import java.util.List;

public class RcsMoServerCommand {
	/**
	 * Boxed types let every field stay null until it is set.
	 */
	private Integer commandID;
	private Integer position;
	private Integer type;
	private Integer foreignID;
	private String name;
	private List<RcsMoServerCommandParam> params;
	
	public List<RcsMoServerCommandParam> getParams() {
		return params;
	}
	
	public void setParams(List<RcsMoServerCommandParam> params) {
		this.params = params;
	}
	
	public Integer getCommandID() {
		return commandID;
	}
	
	public void setCommandID(Integer commandID) {
		this.commandID = commandID;
	}
	
	public Integer getPosition() {
		return position;
	}
	
	public void setPosition(Integer position) {
		this.position = position;
	}
	
	public Integer getType() {
		return type;
	}
	
	public void setType(Integer type) {
		this.type = type;
	}
	
	public Integer getForeignID() {
		return foreignID;
	}
	
	public void setForeignID(Integer foreignID) {
		this.foreignID = foreignID;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
}
