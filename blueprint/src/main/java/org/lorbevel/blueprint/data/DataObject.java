package org.lorbevel.blueprint.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

/**
 * DataObject is the base class of all objects that Data Service supports.
 * This specifies the interface that needs to be followed for a class to be persisted
 * in a data source managed by Data Service
 *
 */
public abstract class DataObject {
	
	private String BPID; // UUID identification of the object 
	
	protected HashMap<String, Object> attributes;
	
	public DataObject()
	{
		// Each new object gets a fresh random UUID string as its BPID.
		BPID = UUID.randomUUID().toString();
		attributes = new HashMap<String, Object>();
	}

	/**
	 * Keeps the given id unchecked, so a null or non-UUID string is stored as is.
	 */
	public DataObject(String a_PBID)
	{
		BPID = a_PBID;
		attributes = new HashMap<String, Object>();
	}

	/**
	 * This method can be used to create an instance of the object when 
	 * the default constructor is not provided
	 * @param a_pbid - UUID of the object that need to be created
	 * @return - returns a pointer to an instance of the child class
	 */
	public abstract DataObject CreateDataObject(String a_pbid);

	public String getBPID() {
		return BPID;
	}

	/**
	 * This method returns the domain that manages this class
	 * @return - domain name
	 */
	public abstract String getDomain();
	
	/**
	 * This method returns the name of the class
	 * @return - name of the class
	 */
	public abstract String getName();
	
	/**
	 * This method returns meta data associated with each attribute that
	 * is managed. This is generally used by Data Service to identify 
	 * the variable where data need to be changed
	 * @return - ArrayList of all the attributes along with meta data
	 */
	public abstract ArrayList<DataObjectAttribute> getAttributeMetaData();
	
	/**
	 * Returns null both for a name never set and for one set to null.
	 */
	public Object getAttribute(String a_name)
	{
		return attributes.get(a_name);
	}
	
	/**
	 * Setting an existing name replaces its value; names are not checked against
	 * getAttributeMetaData.
	 */
	public void setAttribute(String a_name, Object a_attr)
	{
		attributes.put(a_name, a_attr);
	}

}
