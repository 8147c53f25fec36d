/*
 * Plain bean for one server command parameter, identified by command id and position and carrying
 * a name and either a text or a numeric value. It only holds values set by the caller.
 */
package de.selbenor.templatemtamigration;

/**
 * Mutable holder for one server command parameter. All fields start null.
 */
public class RcsMoServerCommandParam {
	/**
	 * Boxed integers let an unset command id, position or numeric value stay null instead of
	 * reading as 0.
	 */
	private Integer commandID;
	private Integer position;
	private String name;
	private String textValue;
	private Integer numericValue;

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

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTextValue() {
		return textValue;
	}

	public void setTextValue(String textValue) {
		this.textValue = textValue;
	}

	public Integer getNumericValue() {
		return numericValue;
	}

	public void setNumericValue(Integer numericValue) {
		this.numericValue = numericValue;
	}
}
