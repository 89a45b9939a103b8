package com.jalmefen.util.global.dto;

public class BricksUpdateObject extends BricksDataObject {

	private static final long serialVersionUID = -1745966860271101504L;

	public BricksUpdateObject(){
	}

	public BricksUpdateObject(String brickuniqueid){
		setBrickuniqueid(brickuniqueid);
	}

	/**
	 * The brick unique id of a port or sensor is the radio address and the port or sensor id joined by "_".
	 * @param xbeeaddr
	 * @param portOrSensorId
	 */
	public BricksUpdateObject(String xbeeaddr, String portOrSensorId){
		setBrickuniqueid(xbeeaddr+"_"+portOrSensorId);
	}

	public BricksUpdateObject(BricksDataObject bdo){
		super(bdo);
	}

}
