package com.jalmefen.util.global.dto;

import com.jalmefen.sensors.xbee.facade.XBeeFileFacade;

public class BricksUpdateObject extends BricksDataObject {

	private static final long serialVersionUID = -1745966860271101504L;

	public BricksUpdateObject(){
	}

	/**
	 * A sensor or port from the found list gets the kind its module listed for it.
	 */
	public BricksUpdateObject(String brickuniqueid){
		setBrickuniqueid(brickuniqueid);
		String[] kind = XBeeFileFacade.findNewlyDiscoveredKind(brickuniqueid);
		if (kind != null) {
			setBricktype(kind[0]);
			setBrickportid(kind[1]);
			setPushpull(kind[2]);
		}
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
