/*
 * Holds a named, typed column of values; the type decides how the query service binds each value
 * and reads it back.
 */
package org.lorbevel.blueprint.analysis;

import java.util.ArrayList;

public class AnalysisData {
    public enum  DataType {
        STRING,INTEGER,FLOAT,DATE,TIME,TIMESTAMP
    }
    public String name;
    public DataType type;
    public ArrayList<Object> values;
    public AnalysisData(String dataName, DataType dataType) {
        name = dataName;
        type = dataType;
        values = new ArrayList<Object>();
    }
}
