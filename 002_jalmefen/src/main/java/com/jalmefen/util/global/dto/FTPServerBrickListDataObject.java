/*
 * Pairs one FTP target with a list of bricks. The list starts empty and is filled in place through
 * getBricks or replaced with setBricks. toString prints the server followed by the brick count.
 */
package com.jalmefen.util.global.dto;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * An FTP target with the bricks whose data is published to it.
 */
public class FTPServerBrickListDataObject implements Serializable {

	private static final long serialVersionUID = -3346843116069394608L;

	private FTPServerDataObject ftpserver;

	/**
	 * Created empty so callers can add bricks at once without a null check.
	 */
	private ArrayList<BricksDataObject> bricks = new ArrayList<BricksDataObject>();

	public FTPServerBrickListDataObject(FTPServerDataObject ftpserver){
		this.ftpserver = ftpserver;
	}

	public FTPServerDataObject getFtpserver() {
		return ftpserver;
	}

	public void setFtpserver(FTPServerDataObject ftpserver) {
		this.ftpserver = ftpserver;
	}

	public ArrayList<BricksDataObject> getBricks() {
		return bricks;
	}

	public void setBricks(ArrayList<BricksDataObject> bricks) {
		this.bricks = bricks;
	}

	@Override
	public String toString(){
		return (ftpserver+"\tBRICKS: "+bricks.size());
	}

}
