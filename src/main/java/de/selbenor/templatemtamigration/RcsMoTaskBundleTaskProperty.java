/*
 * Plain bean for one property of a task bundle task: its own id, the id of the task it belongs to,
 * a key and a string value. It only holds values set by the caller.
 */
package de.selbenor.templatemtamigration;

/**
 * Mutable holder for one property of a task bundle task. All fields start null.
 */
public class RcsMoTaskBundleTaskProperty {
	/**
	 * Boxed integers let an unset property id or task id stay null instead of reading as 0.
	 */
	private Integer taskBundleTaskPropertyID;
	private Integer taskBundleTaskID;
	private String propertyKey;
	private String value;

	public Integer getTaskBundleTaskPropertyID() {
		return taskBundleTaskPropertyID;
	}

	public void setTaskBundleTaskPropertyID(Integer taskBundleTaskPropertyID) {
		this.taskBundleTaskPropertyID = taskBundleTaskPropertyID;
	}

	public Integer getTaskBundleTaskID() {
		return taskBundleTaskID;
	}

	public void setTaskBundleTaskID(Integer taskBundleTaskID) {
		this.taskBundleTaskID = taskBundleTaskID;
	}

	public String getPropertyKey() {
		return propertyKey;
	}

	public void setPropertyKey(String propertyKey) {
		this.propertyKey = propertyKey;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
