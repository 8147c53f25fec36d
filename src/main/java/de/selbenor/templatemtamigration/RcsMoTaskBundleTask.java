package de.selbenor.templatemtamigration;

import java.util.List;

/**
 * Mutable holder for one task bundle task and its properties. No setter validates its input, so
 * every field keeps whatever the caller passed, null included. setProps keeps the list reference
 * it is given.
 */
public class RcsMoTaskBundleTask {
	/**
	 * Set separately from foreignID; neither value is derived from the other.
	 */
	private Integer taskbundletaskid;
	private Integer foreignID;
	private String name;
	private Integer position;
	private String predecessorCondition;
	private String wizardType;
	private Integer rcsObjectID;
	private Integer enforce;
	private Integer transitionID;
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
	
	/**
	 * The parameter names differ from the field names; each setter assigns only its own field.
	 */
	public void setForeignID(Integer tTaskbundleID) {
		this.foreignID = tTaskbundleID;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String cName) {
		this.name = cName;
	}
	
	public Integer getPosition() {
		return position;
	}
	
	public void setPosition(Integer cPosition) {
		this.position = cPosition;
	}
	
	public String getPredecessorCondition() {
		return predecessorCondition;
	}
	
	public void setPredecessorCondition(String cPredecessorCondition) {
		this.predecessorCondition = cPredecessorCondition;
	}
	
	public String getWizardType() {
		return wizardType;
	}
	
	public void setWizardType(String cWizardType) {
		this.wizardType = cWizardType;
	}
	
	public Integer getRcsObjectID() {
		return rcsObjectID;
	}
	
	public void setRcsObjectID(Integer pRcsObjectID) {
		this.rcsObjectID = pRcsObjectID;
	}
	
	public Integer getEnforce() {
		return enforce;
	}
	
	public void setEnforce(Integer cEnforce) {
		this.enforce = cEnforce;
	}
	
	public Integer getTransitionID() {
		return transitionID;
	}
	
	public void setTransitionID(Integer tTransitionid) {
		this.transitionID = tTransitionid;
	}
	
	public Integer getTaskbundletaskid() {
		return taskbundletaskid;
	}
	
	public void setTaskbundletaskid(Integer taskbundletaskid) {
		this.taskbundletaskid = taskbundletaskid;
	}
}
