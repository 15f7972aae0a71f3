package org.lorbevel.blueprint.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public abstract class DataObject {
	
	private String BPID = null;

	private HashMap <String,Object> attributes;
	
	public DataObject() {
		BPID = UUID.randomUUID().toString();
		attributes = new HashMap<>();
	}
	public DataObject(String a_PBID) {
		BPID = a_PBID;
		attributes = new HashMap<>();
	}
	
	public abstract DataObject CreateDataObject(String a_BPID);
	
	public String getBPID() {
		return BPID;
	}
	
	public abstract String getDomain();
	
	public abstract String getName();
	
	public abstract ArrayList<DataObjectAttribute> getAttributeMetaData();
	
	public Object getAttribute(String a_name) {
		return attributes.get(a_name);
	}

	public void setAttribute(String a_name, Object a_attr) {
		attributes.put(a_name,a_attr);
	}
	
}
