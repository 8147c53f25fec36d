/*
 * Mutable holder for one task bundle task record. It holds its own id, a foreign id, a name, a
 * position, two string fields, an object id, an enforce value, a transition id and a list of
 * RcsMoTaskBundleTaskProperty entries. It has only getters and setters, so no value is checked,
 * converted or defaulted here. The props list is stored and returned as the same reference.
 */
package de.selbenor.templatemtamigration;

import java.util.List;

public class RcsMoTaskBundleTask {
	private Integer taskbundletaskid;
	private Integer foreignID;
	private String name;
	private Integer position;
	/**
	 * Kept as free text. Nothing here parses or checks it.
	 */
	private String predecessorCondition;
	private String wizardType;
	private Integer rcsObjectID;
	/**
	 * Stored as an Integer rather than a boolean, so any number or null can be set.
	 */
	private Integer enforce;
	private Integer transitionID;
	/**
	 * Null until setProps is called. An unset list is not replaced by an empty one.
	 */
	private List<RcsMoTaskBundleTaskProperty> props;
	
	public List<RcsMoTaskBundleTaskProperty> getProps() {
		return props;
	}
	
	public void setProps(List<RcsMoTaskBundleTaskProperty> props) {
		this.props = props;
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
	
	public Integer getPosition() {
		return position;
	}
	
	public void setPosition(Integer position) {
		this.position = position;
	}
	
	public String getPredecessorCondition() {
		return predecessorCondition;
	}
	
	public void setPredecessorCondition(String predecessorCondition) {
		this.predecessorCondition = predecessorCondition;
	}
	
	public String getWizardType() {
		return wizardType;
	}
	
	public void setWizardType(String wizardType) {
		this.wizardType = wizardType;
	}
	
	public Integer getRcsObjectID() {
		return rcsObjectID;
	}
	
	public void setRcsObjectID(Integer rcsObjectID) {
		this.rcsObjectID = rcsObjectID;
	}
	
	public Integer getEnforce() {
		return enforce;
	}
	
	public void setEnforce(Integer enforce) {
		this.enforce = enforce;
	}
	
	public Integer getTransitionID() {
		return transitionID;
	}
	
	public void setTransitionID(Integer transitionID) {
		this.transitionID = transitionID;
	}
	
	/**
	 * The property name is all lowercase, unlike the other ID fields, so bean-style accessors see
	 * it as taskbundletaskid.
	 */
	public Integer getTaskbundletaskid() {
		return taskbundletaskid;
	}
	
	public void setTaskbundletaskid(Integer taskbundletaskid) {
		this.taskbundletaskid = taskbundletaskid;
	}
}
