/*
 * Describes a mobile SQM device as a DataObject in the "clearsky" domain under the name
 * "MobileSQM", with three attributes: an integer LID plus serial number and status strings.
 */
package com.lorbevel.clearsky.data;

import java.util.ArrayList;

import org.lorbevel.blueprint.data.DataObject;
import org.lorbevel.blueprint.data.DataObjectAttribute;

public class MobileSQMDataObject extends DataObject 
{
    private static ArrayList<DataObjectAttribute> metadata = new ArrayList<>();
    static
    {
        // LID
        metadata.add(new DataObjectAttribute("LID",DataObjectAttribute.DataType.INTEGER,0));
        metadata.add(new DataObjectAttribute("Serial_no",DataObjectAttribute.DataType.STRING,20));        
        metadata.add(new DataObjectAttribute("Status",DataObjectAttribute.DataType.STRING,20));
    }

    public MobileSQMDataObject()
    {
        super();
    }
    public MobileSQMDataObject(String a_BPID)
    {
        super(a_BPID);
    }
    /**
     * Sets each attribute under the same name its metadata entry uses, in metadata order; the
     * other two constructors set none of them.
     */
    public MobileSQMDataObject(Integer a_LID, String a_serial,String a_status)
    {
        super();
        setAttribute("LID", a_LID);
        setAttribute("Serial_no",a_serial);
        setAttribute("Status", a_status);
    }

    @Override
    public ArrayList<DataObjectAttribute> getAttributeMetaData()
    {
        return metadata;
    }

    @Override
    public String getDomain() {
        return "clearsky";
    }

    @Override
    public String getName() {
        return "MobileSQM";
    }

    @Override
    public DataObject CreateDataObject(String a_PBID)
    {
        // Returns a new instance of this class built through the ID constructor, not a copy of
        // this one.
        return new MobileSQMDataObject(a_PBID);
    }

}
