/*
 * Wraps a copy of a brick with a selection flag that starts false.
 */
package com.jalmefen.util.global.dto;

public class BricksDataObjectSelected extends BricksDataObject {

	private static final long serialVersionUID = 957280668124246101L;

	private boolean selected = false;

	public BricksDataObjectSelected(BricksDataObject bdo){
		super(bdo);
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/**
	 * Gives the same flag as isSelected.
	 */
	public boolean getSelected() {
		return selected;
	}

	/**
	 * Equal to a brick with the same values, whether it is selected or not.
	 */
	@Override
	public boolean equals(Object obj){
		// Equality goes by the inherited toString, which leaves out the flag, so selection never
		// affects it.
		if (!(obj instanceof BricksDataObject)){
			return false;
		}
		return toString().equals(obj.toString());
	}

	@Override
	public int hashCode(){
		// Built from the same string as equals, so equal objects share a hash.
		return toString().hashCode();
	}

}
