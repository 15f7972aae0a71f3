/*
 * Describes a group of mobile SQM readings as a DataObject in the "clearsky" domain under the name
 * "MobileSQMReading". It ties a location and a device to one date and five timed readings,
 * followed by weather, quality and notes fields. Unlike the location and device classes, it has no
 * constructor that takes values, so callers set attributes one at a time by name.
 */
package com.lorbevel.clearsky.data;

import java.util.ArrayList;

import org.lorbevel.blueprint.data.DataObject;
import org.lorbevel.blueprint.data.DataObjectAttribute;

public class MobileSQMReadingDataObject extends DataObject 
{
    /**
     * Static and shared: the list is built once at class load, and every call to
     * getAttributeMetaData returns this same list.
     */
    private static ArrayList<DataObjectAttribute> metadata = new ArrayList<>();
    static
    {
        // Wrapper
        metadata.add(new DataObjectAttribute("location",DataObjectAttribute.DataType.INTEGER,36));
        // Both wrapper attributes are INTEGER with a third argument of 36, while the other INTEGER
        // entries use 0.
        metadata.add(new DataObjectAttribute("device",DataObjectAttribute.DataType.INTEGER,36));
        // Reading 1
        metadata.add(new DataObjectAttribute("mdate",DataObjectAttribute.DataType.DATE,0));

        // Each reading repeats the same four attributes with a suffix from _1 to _5, so the MPSAS
        // value of reading 3 is named MPSAS_3. Temperature is INTEGER here, while the observatory
        // reading stores it as FLOAT.
        metadata.add(new DataObjectAttribute("mtime_1",DataObjectAttribute.DataType.TIME,0));
        metadata.add(new DataObjectAttribute("MPSAS_1",DataObjectAttribute.DataType.FLOAT,0));
        metadata.add(new DataObjectAttribute("NELM_1",DataObjectAttribute.DataType.FLOAT,0));
        metadata.add(new DataObjectAttribute("temp_c_1",DataObjectAttribute.DataType.INTEGER,0));
        // Reading 2
        metadata.add(new DataObjectAttribute("mtime_2",DataObjectAttribute.DataType.TIME,0));
        metadata.add(new DataObjectAttribute("MPSAS_2",DataObjectAttribute.DataType.FLOAT,0));
        metadata.add(new DataObjectAttribute("NELM_2",DataObjectAttribute.DataType.FLOAT,0));
        metadata.add(new DataObjectAttribute("temp_c_2",DataObjectAttribute.DataType.INTEGER,0));
        // Reading 3
        metadata.add(new DataObjectAttribute("mtime_3",DataObjectAttribute.DataType.TIME,0));
        metadata.add(new DataObjectAttribute("MPSAS_3",DataObjectAttribute.DataType.FLOAT,0));
        metadata.add(new DataObjectAttribute("NELM_3",DataObjectAttribute.DataType.FLOAT,0));
        metadata.add(new DataObjectAttribute("temp_c_3",DataObjectAttribute.DataType.INTEGER,0));
        // Reading 4
        metadata.add(new DataObjectAttribute("mtime_4",DataObjectAttribute.DataType.TIME,0));
        metadata.add(new DataObjectAttribute("MPSAS_4",DataObjectAttribute.DataType.FLOAT,0));
        metadata.add(new DataObjectAttribute("NELM_4",DataObjectAttribute.DataType.FLOAT,0));
        metadata.add(new DataObjectAttribute("temp_c_4",DataObjectAttribute.DataType.INTEGER,0));
        // Reading 5
        metadata.add(new DataObjectAttribute("mtime_5",DataObjectAttribute.DataType.TIME,0));
        metadata.add(new DataObjectAttribute("MPSAS_5",DataObjectAttribute.DataType.FLOAT,0));
        metadata.add(new DataObjectAttribute("NELM_5",DataObjectAttribute.DataType.FLOAT,0));
        metadata.add(new DataObjectAttribute("temp_c_5",DataObjectAttribute.DataType.INTEGER,0));

        // Aux Data
        metadata.add(new DataObjectAttribute("TZ",DataObjectAttribute.DataType.STRING,1));
        metadata.add(new DataObjectAttribute("weather_quality",DataObjectAttribute.DataType.STRING,20));
        metadata.add(new DataObjectAttribute("quaility_indicator",DataObjectAttribute.DataType.INTEGER,0));
        metadata.add(new DataObjectAttribute("quaility_msg",DataObjectAttribute.DataType.STRING,2048));
        metadata.add(new DataObjectAttribute("notes", DataObjectAttribute.DataType.STRING,2048));

    }

    public MobileSQMReadingDataObject()
    {
        super();
    }
    public MobileSQMReadingDataObject(String a_BPID)
    {
        super(a_BPID);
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
        return "MobileSQMReading";
    }

    @Override
    public DataObject CreateDataObject(String a_PBID)
    {
        return new MobileSQMReadingDataObject(a_PBID);
    }

}
