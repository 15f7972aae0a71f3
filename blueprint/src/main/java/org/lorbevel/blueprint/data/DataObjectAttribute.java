/*
 * Describes one persisted attribute of a data object: its name, data type and size.
 */
package org.lorbevel.blueprint.data;

public class DataObjectAttribute {
	
	public static enum DataType { STRING, INTEGER, FLOAT, DATE,
		TIME, TIMESTAMP, OBJECT, BOOLEAN }
	
	public String name;
	
	public DataType type;
	
	public int size;
	
	public DataObjectAttribute(String a_name, DataType a_type, int a_size)
	{
		name = a_name;
		type = a_type;
		size = a_size;
	}

}
