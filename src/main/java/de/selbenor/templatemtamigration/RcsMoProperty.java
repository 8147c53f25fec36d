/*
 * Plain bean pairing an rcs object id with one property key and its string value; it only holds
 * values set by the caller.
 */
package de.selbenor.templatemtamigration;

/**
 * Mutable holder for one property of an rcs managed object. All fields start null.
 */
public class RcsMoProperty {
	/**
	 * Boxed, so an object id that was never set stays null instead of 0.
	 */
	private Integer rcsObjectID;
	private String propertyKey;
	private String value;

	public Integer getRcsObjectID() {
		return rcsObjectID;
	}

	public void setRcsObjectID(Integer rcsObjectID) {
		this.rcsObjectID = rcsObjectID;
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
