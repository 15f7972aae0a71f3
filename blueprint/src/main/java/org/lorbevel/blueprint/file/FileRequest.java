/*
 * Carries a file lookup as a request of type FILE: the caller fills in a mapped location name and
 * a file name, both null until their setters are called.
 */
package org.lorbevel.blueprint.file;

import org.lorbevel.blueprint.base.OPTYPE;
import org.lorbevel.blueprint.base.Request;
import org.lorbevel.blueprint.base.Service;

/**
 * Request to the File Container for a file at a mapped location
 */
public class FileRequest extends Request {
	/**
	 * Name of a mapped location, which is not a path itself.
	 */
	private String location;
	private String filename;

	public FileRequest(String a_service, Service a_caller) {
		super(OPTYPE.FILE, a_service, a_caller);
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}
}
