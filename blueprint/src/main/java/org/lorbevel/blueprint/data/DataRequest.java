package org.lorbevel.blueprint.data;

import org.lorbevel.blueprint.base.OPTYPE;
import org.lorbevel.blueprint.base.Request;
import org.lorbevel.blueprint.base.Service;

/**
 * This is the request structure used by data container to make a request 
 * to the Data Service
 *
 */
public class DataRequest extends Request {
	
	private String pbid;
	
	private DataObject classobj;

	public DataRequest(String a_service, Service a_caller) {
		// This form always uses the domain "default".
		super(OPTYPE.DATA,"default", a_service, a_caller);
		// pbid and classobj stay null until their setters are called.
		pbid = null;
		classobj = null;
	}

	public DataRequest(String a_domain, String a_service, Service a_caller) {
		super(OPTYPE.DATA, a_domain, a_service, a_caller);
		pbid = null;
		classobj = null;
	}

	public String getPbid() {
		return pbid;
	}

	public void setPbid(String pbid) {
		this.pbid = pbid;
	}

	public DataObject getClassObj() {
		return classobj;
	}

	public void setClassObj(DataObject classObj) {
		// Accepts any DataObject, including null, replacing the previous one.
		this.classobj = classObj;
	}
	
	

}
