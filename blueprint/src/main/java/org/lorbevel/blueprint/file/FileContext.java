/*
 * Carries file contents between the file service and its caller, keyed by location and file name.
 */
package org.lorbevel.blueprint.file;

import java.util.HashMap;

import org.lorbevel.blueprint.base.Context;
import org.lorbevel.blueprint.base.OPTYPE;

public class FileContext extends Context {
	private HashMap<String, Object> files = new HashMap<String, Object>();
	public FileContext() {
		super(OPTYPE.FILE);
	}
	public void addFile(String location,String filename,Object file) {
		// The key joins both parts with a slash, so location "docs" and file "a.txt" give the key
		// "docs/a.txt".
		files.put(location+"/"+filename, file);
	}
	public Object getFile(String location,String filename) {
		return files.get(location+"/"+filename);
	}
}
