/*
 * Describes one reading from the static observatory SQM as a DataObject in the "clearsky" domain
 * under the name "ObservatorySQMReading", holding a date, a time and seven FLOAT values.
 * StaticSQMLoadJob fills these attributes by position, so the list order is also the column order
 * of its CSV input.
 */
package com.lorbevel.clearsky.data;

import java.util.ArrayList;

import org.lorbevel.blueprint.data.DataObject;
import org.lorbevel.blueprint.data.DataObjectAttribute;

public class ObservatorySQMReadingDataObject extends DataObject 
{
    private static ArrayList<DataObjectAttribute> metadata = new ArrayList<>();
    static
    {
        // Keep mdate and mtime at indexes 0 and 1, because the load job sends every later index to
        // Double.parseDouble, which throws on a yyyy-mm-dd value. Each added attribute also needs
        // one more column on every line; otherwise that line is reported as unreadable.
        metadata.add(new DataObjectAttribute("mdate",DataObjectAttribute.DataType.DATE,100));
        metadata.add(new DataObjectAttribute("mtime",DataObjectAttribute.DataType.TIME,100));
        metadata.add(new DataObjectAttribute("MPSAS",DataObjectAttribute.DataType.FLOAT,0));
        metadata.add(new DataObjectAttribute("NELM",DataObjectAttribute.DataType.FLOAT,0));
        metadata.add(new DataObjectAttribute("temp_c",DataObjectAttribute.DataType.FLOAT,0));
        metadata.add(new DataObjectAttribute("enc_offset",DataObjectAttribute.DataType.FLOAT,0));
        metadata.add(new DataObjectAttribute("solar_alt_deg",DataObjectAttribute.DataType.FLOAT,0));
        metadata.add(new DataObjectAttribute("lunar_alt_deg",DataObjectAttribute.DataType.FLOAT,0));
        metadata.add(new DataObjectAttribute("lunar_phase",DataObjectAttribute.DataType.FLOAT,0));
    }

    public ObservatorySQMReadingDataObject()
    {
        super();
    }
    public ObservatorySQMReadingDataObject(String a_BPID)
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
        return "ObservatorySQMReading";
    }

    @Override
    public DataObject CreateDataObject(String a_PBID)
    {
        return new ObservatorySQMReadingDataObject(a_PBID);
    }

}
