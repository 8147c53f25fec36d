/*
 * Mutable holder for one client command record: id, position, type code, foreign id, name and its
 * list of RcsMoClientCommandParam entries. It has only getters and setters. The params list is
 * stored and returned as the same reference, so changes made through either side show on the
 * other.
 */
package de.selbenor.templatemtamigration;

import java.util.List;

public class RcsMoClientCommand {
	/**
	 * Every field starts as null until its setter is called.
	 */
	private Integer commandID;
	private Integer position;
	private Integer type;
	private Integer foreignID;
	private String name;
	private List<RcsMoClientCommandParam> params;
	
	public List<RcsMoClientCommandParam> getParams() {
		return params;
	}
	
	public void setParams(List<RcsMoClientCommandParam> params) {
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
