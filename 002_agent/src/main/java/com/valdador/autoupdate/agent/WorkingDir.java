/*
 * Resolves every file location the agent uses under a "work" folder inside the process's current
 * directory, so that folder is created when the class loads. patch and backup only build paths,
 * while backupDir also creates the restore folder. For example, patch("42") resolves to
 * work/downloads/42.patch.
 */
package com.valdador.autoupdate.agent;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.springframework.util.StringUtils;

public class WorkingDir {

	private static final File workingDir = new File(StringUtils.cleanPath(System.getProperty("user.dir")), "work");

	static {
		// mkdir creates only this last level and its result is ignored, so an existing folder is
		// fine.
		workingDir.mkdir();
	}

	public static File get() {
		return workingDir;
	}

	public static File file(String path) {
		return new File(workingDir, path);
	}

	public static File patch(String id) {
		return WorkingDir.file("downloads/"+id+".patch");
	}

	public static File backup(String path){
		return WorkingDir.file("restore/"+path);
	}

	public static File backupDir() throws IOException {
		File backup = WorkingDir.file("restore");
		FileUtils.forceMkdir(backup);
		return backup;
	}
}
