/*
 * Top-level JSON settings saved by TUCConfigManager: a working directory and the nested TUC2
 * settings. The constructor fills both fields, so a defaulted config points at the home folder and
 * has an empty TUC2Config, and Jackson then overwrites the fields present in the file.
 */
package com.braretec.tuc.manager;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.File;
import java.io.Serializable;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown=true)
public class TUCConfigManagerConfig implements Serializable {
	/** SerialVersionUID */
	private static final long serialVersionUID = 1753233876023481880L;
	private File workingDir;
	private TUC2Config tuc2;

	public TUCConfigManagerConfig() {
		workingDir = new File(System.getProperty("user.home"));
		tuc2 = new TUC2Config();
	}

	public void setWorkingDir(File workingDir) {
		this.workingDir = workingDir;
	}

	public File getWorkingDir() {
		return workingDir;
	}

	@JsonIgnore
	public File getWorkingDirOrDefault() {
		// Falls back to the home folder when the stored folder is null or no longer exists on
		// disk.
		return null != workingDir && workingDir.exists() ? workingDir : new File(System.getProperty("user.home"));
	}

	public TUC2Config getTuc2() {
		return tuc2;
	}

	public void setTuc2(TUC2Config tuc2) {
		this.tuc2 = tuc2;
	}
}
