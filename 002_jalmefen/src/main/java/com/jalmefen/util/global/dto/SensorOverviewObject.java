package com.jalmefen.util.global.dto;

import com.jalmefen.tmor.serial.pi.dto.DSSensorResultDTO;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * A DS18B20 temperature sensor wired to the base station, with its reading, as the base station
 * sensors page lists it.
 */
public class SensorOverviewObject implements Serializable {

	private static final long serialVersionUID = 2622431466817358270L;

	private DSSensorResultDTO reading;

	private Timestamp sincewhen;

	public SensorOverviewObject(DSSensorResultDTO reading){
		this.reading = reading;
	}

	public DSSensorResultDTO getReading() {
		return reading;
	}

	public Timestamp getSincewhen() {
		return sincewhen;
	}

	public void setSincewhen(Timestamp sincewhen) {
		this.sincewhen = sincewhen;
	}
}
