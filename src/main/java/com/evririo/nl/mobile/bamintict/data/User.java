package com.evririo.nl.mobile.bamintict.data;

/**
 * Singleton holding the session state of the current user.
 */
public class User {
	// private variables
	private static User instance = new User();
	private boolean shouldLogin = false;
	private String key = "";
	/**
	 * -1 means no user; the Firebase service treats any value of 0 or more as logged in.
	 */
	private int userid = -1;
	private String status = "";
	private String androidversion = "";
	private String version = "1.0";
	private String deviceType = "";
	private String appname = "";

	// get instance
	public static User getInstance() {
		return instance;
	}

	// should Login
	public void shouldLogin(boolean shouldi) {
		this.shouldLogin = shouldi;
	}

	public boolean shouldLogin() {
		return this.shouldLogin;
	}

	// get the key
	public String getKey() {
		return this.key;
	}

	// set the key
	public void setKey(String key) {
		this.key = key;
		// Setting a key always raises the shouldLogin flag as well.
		shouldLogin(true);
	}

	// get the device
	public String getDevice() {
		return this.deviceType;
	}

	// set the device
	public void setDevice(String type) {
		this.deviceType = type;
	}

	// get userid
	public int getUserid() {
		return this.userid;
	}

	// set userid
	public void setUserid(int userid) {
		this.userid = userid;
	}

	// get status
	public String getStatus() {
		return this.status;
	}

	// set status
	public void setStatus(String status) {
		this.status = status;
	}

	// get the android version
	public String getOSVersion() {
		return this.androidversion;
	}

	// set the android version
	public void setOSVersion(String build) {
		this.androidversion = build;
	}

	// get the version
	public String getVersion() {
		return this.version;
	}

	// set the version
	public void setVersion(String ver) {
		this.version = ver;
	}

	// get the appname
	public String getAppName() {
		return this.appname;
	}

	// set the appname
	public void setAppName(String name) {
		this.appname = name;
	}

	// log-off the user
	public void logOff() {
		// Leaves shouldLogin, device type and OS version unchanged, and sets version to "" instead
		// of its initial "1.0".
		this.key = "";
		this.userid = -1;
		this.status = "";
		this.version = "";
		this.appname = "";
	}

}
