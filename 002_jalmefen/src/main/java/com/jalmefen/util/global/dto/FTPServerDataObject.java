/*
 * Holds the settings of one FTP target: host name, IP and port, login, target path, description
 * and status. The copy constructor copies all nine fields through the setters, and toString prints
 * every field except the password and the description.
 */
package com.jalmefen.util.global.dto;

import java.io.Serializable;

/**
 * One row of table ftpservert: a target the FTP batch publishes to.
 */
public class FTPServerDataObject implements Serializable {

	private static final long serialVersionUID = 8905515296750239214L;

	private String uniqueId;

	private String serverurl;

	private String serverip;

	/**
	 * Stays 0 until set; this class does not check the range.
	 */
	private int port;

	private String user;

	private String password;

	private String pathtowriteto;

	private String userdescription;

	private int status;

	public FTPServerDataObject(){
	}

	/**
	 * Copies all nine fields in turn. A field added to the class must be added here too, or copies
	 * will leave it at its default.
	 */
	public FTPServerDataObject(FTPServerDataObject fsdo){
		setUniqueId(fsdo.getUniqueId());
		setServerurl(fsdo.getServerurl());
		setServerip(fsdo.getServerip());
		setPort(fsdo.getPort());
		setUser(fsdo.getUser());
		setPassword(fsdo.getPassword());
		setPathtowriteto(fsdo.getPathtowriteto());
		setUserdescription(fsdo.getUserdescription());
		setStatus(fsdo.getStatus());
	}

	public String getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	public String getServerurl() {
		return serverurl;
	}

	public void setServerurl(String serverurl) {
		this.serverurl = serverurl;
	}

	public String getServerip() {
		return serverip;
	}

	public void setServerip(String serverip) {
		this.serverip = serverip;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPathtowriteto() {
		return pathtowriteto;
	}

	public void setPathtowriteto(String pathtowriteto) {
		this.pathtowriteto = pathtowriteto;
	}

	public String getUserdescription() {
		return userdescription;
	}

	public void setUserdescription(String userdescription) {
		this.userdescription = userdescription;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * The password is kept as it was entered.
	 */
	public String getPasswordNotEncrypted() {
		// Returns the same field that getPassword returns, with no conversion.
		return password;
	}

	@Override
	public String toString(){
		// Leaves out the password and description. The IP and port are joined with a colon, so
		// port 21 appears right after the IP as ":21".
		return (uniqueId+"\t"+serverurl+"\t"+serverip+":"+port+"\t"+user+"\t"+pathtowriteto+"\tSTATUS: "+status);
	}

}
