package com.obdara.idyl.e3.sdk.model;

/**
 * An entity extracted from a text.
 */
public class Entity {

	private String text;
	private int confidence;
	
	/**
	 * Gets the text of the entity.
	 * @return The text of the entity.
	 */
	public String getText() {
		return text;
	}
	
	/**
	 * Gets the confidence of the entity.
	 * @return The confidence, on the scale of the confidence threshold.
	 */
	public int getConfidence() {
		return confidence;
	}
	
}
