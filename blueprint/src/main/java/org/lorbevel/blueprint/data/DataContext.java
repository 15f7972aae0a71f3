package org.lorbevel.blueprint.data;

import java.util.ArrayList;
import java.util.HashMap;

import org.lorbevel.blueprint.base.Context;
import org.lorbevel.blueprint.base.OPTYPE;

/**
 * DataContext can contain arrays of Data Objects. This class represents the context 
 * for the Data Service.
 *
 */
public class DataContext extends Context {
	
	public HashMap<String, DataObject> objects;
	
	/**
	 * Named lists of objects, kept apart from the single objects above.
	 */
	public HashMap<String, ArrayList<DataObject>> objectLists;

	public DataContext() {
		super(OPTYPE.DATA);
		// Both maps start empty rather than null.
		objects = new HashMap<String, DataObject>();
		objectLists = new HashMap<String, ArrayList<DataObject>>();
	}
	

}
