package com.selvelin.dbcontoller;

/**
 * Process-wide state: the settings row loaded at start and the last verified candidate's name.
 */
public class Global {
	private static Global sInstance;
	private SettingsDetail setting;
	private String candidateName;

	private Global() {
	}

	/**
	 * Synchronized so that two threads asking at once still share one instance, which lasts for
	 * the process.
	 */
	public static synchronized Global getInstance() {
		if (sInstance == null) {
			sInstance = new Global();
		}
		return sInstance;
	}

	/**
	 * Null until setSetting is called.
	 */
	public SettingsDetail getSetting() {
		return setting;
	}

	public void setSetting(SettingsDetail setting) {
		this.setting = setting;
	}

	public void setCandidateName(String candidateName) {
		this.candidateName = candidateName;
	}
}
