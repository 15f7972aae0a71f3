/*
 * Describes a location record as a DataObject in the "clearsky" domain under the name "location",
 * with six attributes: an integer LID and five strings. The constructors either leave the object
 * empty, pass an ID to the base class, or fill all six attributes in one call.
 */
package com.lorbevel.clearsky.data;

import java.util.ArrayList;

import org.lorbevel.blueprint.data.DataObject;
import org.lorbevel.blueprint.data.DataObjectAttribute;

public class LocationDataObject extends DataObject 
{
    /**
     * Built once when the class loads and shared by every instance; getAttributeMetaData hands out
     * this same list, so a change made through it is seen by every location object.
     */
    private static ArrayList<DataObjectAttribute> metadata = new ArrayList<>();
    static
    {
        // LID
        metadata.add(new DataObjectAttribute("LID",DataObjectAttribute.DataType.INTEGER,0));
        metadata.add(new DataObjectAttribute("Name",DataObjectAttribute.DataType.STRING,100));
        metadata.add(new DataObjectAttribute("Details",DataObjectAttribute.DataType.STRING,1024));
        metadata.add(new DataObjectAttribute("What3Words",DataObjectAttribute.DataType.STRING,100));
        // Latitude and longitude are held as strings, not numbers, and both use a third argument
        // of 10.
        metadata.add(new DataObjectAttribute("Latitude",DataObjectAttribute.DataType.STRING,10));
        metadata.add(new DataObjectAttribute("Longitude",DataObjectAttribute.DataType.STRING,10));

    }

    public LocationDataObject()
    {
        super();
    }
    public LocationDataObject(String a_BPID)
    {
        super(a_BPID);
    }
    public LocationDataObject(Integer a_LID, String a_name,String a_details, String a_w3w, String a_lat, String a_long)
    {
        super();
        setAttribute("LID", a_LID);
        setAttribute("Name", a_name);
        setAttribute("Details", a_details);
        setAttribute("What3Words",a_w3w);
        setAttribute("Latitude",a_lat);
        setAttribute("Longitude",a_long);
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
        return "location";
    }

    @Override
    public DataObject CreateDataObject(String a_PBID)
    {
        return new LocationDataObject(a_PBID);
    }

}
