/*
 * Container that maps logical location names to physical directory paths for file services.
 */
package org.lorbevel.blueprint.file;

import java.util.HashMap;

import org.lorbevel.blueprint.base.Container;
import org.lorbevel.blueprint.base.OPTYPE;

public class FileContainer extends Container {
	private HashMap<String, String> fileLocMap = new HashMap<String, String>();
	/**
	 * Only this constructor registers the read service.
	 */
	public FileContainer(int a_operators) {
		super(OPTYPE.FILE, a_operators);
		addService(new FileReadTextFileService(this));
	}
	public FileContainer(String a_domain,int a_operators) {
		super(OPTYPE.FILE, a_domain, a_operators);

	}
	/**
	 * Returns null when no path is mapped for this name; the read service then throws.
	 */
	public String getFileLocPath(String path) {
		return fileLocMap.get(path);
	}
	/**
	 * Putting the same name again replaces the earlier path.
	 */
	public void addFileLocMap(String locName, String path) {
		fileLocMap.put(locName, path);
	}
	
}
