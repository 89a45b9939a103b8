package com.tortario.serverside.hibernate.facade;

import com.jalmefen.util.global.dto.ADCMapperDataObject;
import com.jalmefen.util.global.dto.NmBrickADCMapperDataObject;

import java.util.List;

/**
 * The ADC mappers (table adcmappert with their points in adcvaluemappert) and their links to the
 * bricks (table nmbrickadcmappert). Lists come back as ArrayLists.
 */
public class ADCMapperFacade extends AbstractFacade {

	public List<ADCMapperDataObject> findAllMappers() {
		return list("from ADCMapperDataObject order by uniqueId");
	}

	/**
	 * Every link, oldest first.
	 */
	public List<NmBrickADCMapperDataObject> findAllBrickMapperLinks() {
		return list("from NmBrickADCMapperDataObject order by createdtimestamp, uniqueId");
	}
}
