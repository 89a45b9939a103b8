package com.jalmefen.util.global.dto;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * One distinct value of a brick and how often it was stored.
 */
public class HistoGramSimpleSumDataObject implements Serializable {

	private static final long serialVersionUID = 2980440563001862373L;

	private BigDecimal value;

	private long count;

	public HistoGramSimpleSumDataObject(BigDecimal value, long count){
		this.value = value;
		this.count = count;
	}

	public BigDecimal getValue() {
		return value;
	}

	public long getCount() {
		return count;
	}

}
