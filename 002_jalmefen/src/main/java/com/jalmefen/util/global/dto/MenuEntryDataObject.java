package com.jalmefen.util.global.dto;

import java.io.Serializable;

/**
 * One entry of xml/flexmenu.xml: the label shown, the page it links to, the menu it is painted in
 * (leftUser, topSuperUser or hidden) and the Shiro roles allowed, colon-separated or "*".
 */
public class MenuEntryDataObject implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	private String label;
	
	private String hreflinkto;
	
	private String belongstomenu;
	
	private String shiroUserRoles;
	
	public MenuEntryDataObject(){
	}
	
	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getHreflinkto() {
		return hreflinkto;
	}

	public void setHreflinkto(String hreflinkto) {
		this.hreflinkto = hreflinkto;
	}

	public String getBelongstomenu() {
		return belongstomenu;
	}

	public void setBelongstomenu(String belongstomenu) {
		this.belongstomenu = belongstomenu;
	}

	public String getShiroUserRoles() {
		return shiroUserRoles;
	}

	public void setShiroUserRoles(String shiroUserRoles) {
		this.shiroUserRoles = shiroUserRoles;
	}
}
