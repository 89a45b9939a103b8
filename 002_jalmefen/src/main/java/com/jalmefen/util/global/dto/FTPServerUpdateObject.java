/*
 * Copy of an FTP target under its own type, made through the parent's copy constructor.
 */
package com.jalmefen.util.global.dto;

public class FTPServerUpdateObject extends FTPServerDataObject {

	private static final long serialVersionUID = -4906883808971764451L;

	public FTPServerUpdateObject(FTPServerDataObject fsdo){
		super(fsdo);
	}

}
