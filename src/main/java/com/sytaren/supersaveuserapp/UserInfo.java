/*
 * Mutable holder for the user's id, password, name, phone number and session id. The strings start
 * empty and the session id starts at -1 until it is set.
 */
package com.sytaren.supersaveuserapp;

public class UserInfo {
	private String                   m_id = "";
	private String                   m_password = "";
	private String                   m_name = "";
	private String                   m_phoneNumber = "";
	/**
	 * Starts at -1 and keeps that value until setSessionId stores another one.
	 */
	private int                      m_sessionId = -1;
	
	public String id() {
		return m_id;		
	}
	
	public void setId(String id) {
		m_id = id;
	}
	
	public String password() {
		return m_password;
	}
	
	public void setPassword(String password) {
		m_password = password;
	}	
	
	public String name() {
		return m_name;
	}
	
	public void setName(String name) {
		m_name = name;
	}
		
	public String phoneNumber() {
		return m_phoneNumber;
	}
	
	public void setPhoneNumber(String phoneNumber) {
		m_phoneNumber = phoneNumber;
	}
	
	public int sessionId() {
		return m_sessionId;
	}
	
	public void setSessionId(int sessionId) {
		m_sessionId = sessionId;
	}
}
