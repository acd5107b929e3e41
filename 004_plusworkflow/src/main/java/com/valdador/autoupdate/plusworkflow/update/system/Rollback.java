package com.valdador.autoupdate.plusworkflow.update.system;

import com.valdador.autoupdate.patcher.Context;

import java.io.File;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A backup the patcher left in ROOT/.patcher/backups: it takes the system from one version back to
 * another.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Rollback {

	/**
	 * The backup takes the system from "from" back to "to".
	 */
	private String from;
	private String to;
	private String fileName;
	private Date applied;

	public File resolve(Context context) {
		// fileName is relative to the backups folder; for example, "b.zip" resolves to
		// ROOT/.patcher/backups/b.zip.
		return new File(context.getRoot(), ".patcher/backups/" + fileName);
	}
}
