package com.lorbevel.clearsky.jobs;

import com.lorbevel.clearsky.data.ObservatorySQMReadingDataObject;

import java.io.BufferedReader;
import java.io.FileReader;
import java.sql.Date;
import java.sql.Time;

import org.lorbevel.blueprint.data.DataClient;
import org.lorbevel.blueprint.job.Job;
import org.lorbevel.blueprint.job.JobContainer;
import org.lorbevel.blueprint.job.JobSpec;

/**
 * Loads the readings of the static (observatory) SQM from the CSV file named by the "file"
 * parameter of its spec: a header line, then one reading a line in the data object's attribute
 * order (date yyyy-mm-dd, time hh:mm:ss, MPSAS, NELM, temp_c, enc_offset, solar_alt_deg,
 * lunar_alt_deg, lunar_phase)
 */
public class StaticSQMLoadJob extends Job
{
    public StaticSQMLoadJob(JobSpec a_spec)
    {
        super(a_spec);
    }

    /**
     * Returns false at the first bad line. Readings already created stay, so a failed load can be
     * partial.
     */
    public boolean doWork() 
    {
        String file = spec.getParameters().getProperty("file");
        //  Requests from a job go through the job container's background service
        DataClient dc = new DataClient(((JobContainer) getContainer()).getBackgroundService());
        int lineNo = 1;
        int loaded = 0;
        String line = null;
        try (BufferedReader reader = new BufferedReader(new FileReader(file)))
        {
            //  Skip the header line
            reader.readLine();
            while ((line = reader.readLine()) != null)
            {
                lineNo++;
                // Blank lines are skipped but still counted.
                if (line.isBlank())
                    continue;
                // This is a plain comma split with no quoting. Too few fields throws, and the line
                // is reported as unreadable.
                String[] fields = line.split(",");
                ObservatorySQMReadingDataObject reading = new ObservatorySQMReadingDataObject();
                try
                {
                    reading.setAttribute("mdate", Date.valueOf(fields[0].trim()));
                    reading.setAttribute("mtime", Time.valueOf(fields[1].trim()));
                    // Columns from index 2 are read as doubles by attribute position, so the
                    // attribute order after mdate and mtime must match the file's column order.
                    for (int i = 2; i < reading.getAttributeMetaData().size(); i++)
                        reading.setAttribute(reading.getAttributeMetaData().get(i).name, Double.parseDouble(fields[i].trim()));
                }
                catch (Exception e)
                {
                    status.message = "Cannot read line " + lineNo + " of " + file + ": " + line;
                    return false;
                }
                // The reading is created only after every field has parsed, so a bad line writes
                // nothing.
                dc.CreateDataObject(reading, null);
                loaded++;
            }
        }
        catch (Exception e)
        {
            // This also covers failing to open or read the file, and errors from CreateDataObject.
            status.message = "Loading " + file + " failed at line " + lineNo + ": " + e.getMessage();
            return false;
        }
        status.message = "Loaded " + loaded + " readings from " + file;
        return true;
    }


    
}
