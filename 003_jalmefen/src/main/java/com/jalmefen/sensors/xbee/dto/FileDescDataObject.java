/*
 * Describes one file for tabular listing: a name, a readable size and a creation time. The
 * creation time is kept both as raw milliseconds and as a dd/MM/yyyy HH:mm:ss string, and toString
 * prints name, size and time as tab-separated columns.
 */
package com.jalmefen.sensors.xbee.dto;

import java.io.Serializable;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

public class FileDescDataObject implements Serializable {

private static final long serialVersionUID = -567627525190750444L;
	
	@Override
	public String toString ( ) {
	return getName() +"\t"+ getSize()+"\t"+getCreatedtimestamp();		
	}
	
	private String name;
	private String createdtimestamp;
	private long ts;
	private String size;
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getCreatedtimestamp() {
		return createdtimestamp;
	}
	/**
	 * The raw milliseconds go into the field ts first, because the local Timestamp also named ts
	 * is declared only after that assignment. The string is then formatted in the JVM's default
	 * time zone. setTs updates only the raw value, so the two stay in step only when this setter
	 * is used.
	 */
	public void setCreatedtimestamp(long createdtimestamp) {
		ts=createdtimestamp;
	
		Timestamp ts = new Timestamp(createdtimestamp);
		String dateFormat =		 "dd/MM/yyyy HH:mm:ss";
		SimpleDateFormat df = new SimpleDateFormat(dateFormat);
		String s = df.format(ts);
		
		this.createdtimestamp = s;
	}
	public String getSize() {
		return size;
	}
	public void setSize(String size) {
		this.size = size;
	}
	
	/**
	 * Picks the largest unit the value reaches, truncates by integer division and keeps the exact
	 * count in parentheses. For example, 3500000 gives "3 MB\t(3500000 Bytes)", 2048 gives "2
	 * KB\t(2048 Bytes)", and 500 or any negative value gives plain "500 Bytes" style text.
	 */
	public void setSize(long size) {
		String res = "";
		if (size > 1024 && size >= (1024*1024)  ) { // is MB
			long sizeoffilemb = size / (1024*1024);
			res = sizeoffilemb+" MB"+"\t"+"("+size+" Bytes)";
		} else if (size >= 1024 && size < (1024*1024)  ) { // is KB
			long sizeoffilemb = size / (1024);
			res = sizeoffilemb+" KB"+"\t"+"("+size+" Bytes)";
		} else if (size < 1024 ) { // is Bytes
			res = size +" Bytes";
		} else {
			throw new RuntimeException("ERROR: CAN NOT PROCESS THIS FILE SIZE ["+size+"] - CHECK");
		}
		
		this.size = res;
	}
	public long getTs() {
		return ts;
	}
	public void setTs(long ts) {
		this.ts = ts;
	}

	
}
