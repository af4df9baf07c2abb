/*
 * Jackson-mapped TUC2 settings: login username, password and whether to compare firmware names.
 * Fields stay null until set or read from JSON, and each OrDefault getter substitutes a built-in
 * default for null, so a saved file keeps only values that were set explicitly.
 */
package com.braretec.tuc.manager;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

/**
 * NON_NULL leaves unset fields out when writing, and unknown keys are ignored on reading so files
 * with extra properties still load.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown=true)
public class TUC2Config implements Serializable {
	/** SerialVersionUID */
	private static final long serialVersionUID = -2379915556707815246L;
	private static final String DEFAULT_USERNAME = "admin";
	private static final String DEFAULT_PASSWORD = "tucadmin";
	private static final boolean DEFAULT_COMPARE_FIRMWARE_NAME = true;

	private String username;
	private String password;
	private Boolean compareFirmwareName;

	public String getUsername() {
		return username;
	}

	/**
	 * JsonIgnore keeps this derived getter from being written as an extra usernameOrDefault
	 * property.
	 */
	@JsonIgnore
	public String getUsernameOrDefault() {
		return null != username ? username : DEFAULT_USERNAME;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	@JsonIgnore
	public String getPasswordOrDefault() {
		return null != password ? password : DEFAULT_PASSWORD;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public Boolean getCompareFirmwareName() {
		return compareFirmwareName;
	}

	/**
	 * The boxed Boolean lets null mean "not configured", which resolves to true here.
	 */
	@JsonIgnore
	public Boolean getCompareFirmwareNameOrDefault() {
		return null != compareFirmwareName  ? compareFirmwareName : DEFAULT_COMPARE_FIRMWARE_NAME;
	}

	public void setCompareFirmwareName(Boolean compareFirmwareName) {
		this.compareFirmwareName = compareFirmwareName;
	}
}
