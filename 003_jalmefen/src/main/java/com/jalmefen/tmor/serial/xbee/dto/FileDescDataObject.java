/*
 * Describes a file for display as a name, a size rendered as readable text, and a creation time
 * kept both as raw milliseconds and as a formatted string. The long setters convert their input
 * once, when they are called, so the getters return stored text rather than computing it.
 */
package com.jalmefen.tmor.serial.xbee.dto;

import java.io.Serializable;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class FileDescDataObject implements Serializable{

	private static final long serialVersionUID = -567627525190750444L;
	
	
	
	public FileDescDataObject(){
	}
	
	
	@Override
	public String toString(){
		
		return this.getName() + "\t"+this.getSize()+"\t"+this.getCreatedtimestamp();
	}
	
	

	private String name 					= null;
	
 	private String createdtimestamp 	= null;  
	
	private long ts;

	private String size = null;
 
	
	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}
	
	/**
	 * Sizes use integer division by 1024 and drop the remainder: 2,500,000 gives 2 MB (2500000
	 * Bytes), 1536 gives 1 KB (1536 Bytes), and 500 or any negative value gives plain Bytes.
	 */
	public void setSize(long size) {
		
		String res = ""; 
		
		if ( (size > 1024) && (size >= (1024*1024)) ) {
			long sizeoffilemb = size / (1024*1024);
			res = ""+sizeoffilemb+" MB"+"\t"+"("+size+" Bytes)";
		}
		else if(size >= 1024 && size < (1024*1024)){

			long sizeoffilemb = 0;
			sizeoffilemb = size / 1024;
			
			res = ""+sizeoffilemb+" KB"+"\t"+"("+size+" Bytes)";
		}
		else if (size < (1024)) {

			res = ""+size+" Bytes";

		}
		else{
			
			throw new RuntimeException("ERROR: CAN NOT PROCESS THIS FILE SIZE ["+size+"]"+" - CHECK");
		}
		
		this.size = res;
		
	}
	
	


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
	 * Formats in the JVM's default time zone. Calling setTs alone changes only the raw value and
	 * leaves the formatted string as it was.
	 */
	public void setCreatedtimestamp(long createdtimestamp) {
		
		this.ts = createdtimestamp;

		Timestamp ts = new Timestamp(createdtimestamp);
		
		DateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss"); 
		
		String s = format.format(ts);
			
		
		this.createdtimestamp = s;

		
	}

	public long getTs() {
		return ts;
	}

	public void setTs(long ts) {
		this.ts = ts;
	}


}
