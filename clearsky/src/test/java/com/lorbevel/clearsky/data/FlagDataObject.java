package com.lorbevel.clearsky.data;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.lorbevel.blueprint.data.DataObject;
import org.lorbevel.blueprint.data.DataObjectAttribute;

/**
 * A test data object with a boolean attribute and no default constructor: it is made through
 * CreateDataObject, or with a null id for a new one
 */
public class FlagDataObject extends DataObject
{
	/**
	 * One list is shared by all instances, with Code first and then Raised.
	 */
	private static ArrayList<DataObjectAttribute> metadata = new ArrayList<>(List.of(
			new DataObjectAttribute("Code", DataObjectAttribute.DataType.INTEGER, 0),
			new DataObjectAttribute("Raised", DataObjectAttribute.DataType.BOOLEAN, 0)));

	public FlagDataObject(String a_BPID)
	{
		// A null id gets a random UUID, so each new object has its own id.
		super(a_BPID == null ? UUID.randomUUID().toString() : a_BPID);
	}

	@Override
	public DataObject CreateDataObject(String a_pbid)
	{
		// Passes the id on unchanged, so a null here also gives a new id.
		return new FlagDataObject(a_pbid);
	}

	@Override
	public String getDomain()
	{
		return "clearsky";
	}

	@Override
	public String getName()
	{
		return "flag";
	}

	@Override
	public ArrayList<DataObjectAttribute> getAttributeMetaData()
	{
		// Returns the shared list itself, so a change made through it affects every
		// FlagDataObject.
		return metadata;
	}
}
