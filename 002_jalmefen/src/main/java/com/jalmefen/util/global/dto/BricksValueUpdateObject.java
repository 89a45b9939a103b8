package com.jalmefen.util.global.dto;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class BricksValueUpdateObject extends BricksValueDataObject{
	
	private static final long serialVersionUID = -4217396729754611934L;

	public BricksValueUpdateObject(){
	}
	
	/**
	 * Copies the values of the given data object.
	 * @param bvdo
	 */
	public BricksValueUpdateObject(BricksValueDataObject bvdo){
		// A null argument throws NullPointerException here, before any field is set.
		setBrickstuniqueId(bvdo.getBrickstuniqueId());
		setCreatedtimestamp(bvdo.getCreatedtimestamp());
		setReadingtype(bvdo.getReadingtype());
		setReadingvalue(bvdo.getReadingvalue());
		setUniqueId(bvdo.getUniqueId());
		setInputtype(bvdo.getInputtype());
		setTranslatedvalue(bvdo.getTranslatedvalue());
	}
	
	/**
	 * Parses the reading value as a BigDecimal and the timestamp in JDBC timestamp format.
	 * @param newbrickid
	 * @param newreadingtype
	 * @param newreadingvalue
	 * @param newcreatedtimestamp
	 */
	public BricksValueUpdateObject(String newbrickid, String newreadingtype, String newreadingvalue, String newcreatedtimestamp){
		// Both strings are parsed before any setter runs. Timestamp.valueOf needs "yyyy-[m]m-[d]d
		// hh:mm:ss[.f...]" and throws IllegalArgumentException otherwise. BigDecimal throws
		// NumberFormatException on non-numeric text.
		Timestamp ts = Timestamp.valueOf(newcreatedtimestamp);
		BigDecimal bd = new BigDecimal(newreadingvalue);
		
		// UniqueId and inputtype are left at whatever the superclass holds by default.
		setBrickstuniqueId(newbrickid);
		setCreatedtimestamp(ts);
		setReadingtype(newreadingtype);
		setReadingvalue(bd);
	}
	
	public BricksValueUpdateObject(String newbrickid, String newreadingtype, BigDecimal newreadingvalue, Timestamp newcreatedtimestamp){
		setBrickstuniqueId(newbrickid);
		setCreatedtimestamp(newcreatedtimestamp);
		setReadingtype(newreadingtype);
		setReadingvalue(newreadingvalue);
	}

}
