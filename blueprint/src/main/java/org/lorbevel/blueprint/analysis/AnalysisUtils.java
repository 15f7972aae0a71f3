/*
 * Builds an HTML table from analysis columns. Header cells come from the comma-separated display
 * names, and each row takes the i-th value of every column listed in cols, in that order. The row
 * count comes from whichever column the map yields first, so all listed columns should hold the
 * same number of values.
 */
package org.lorbevel.blueprint.analysis;

import java.util.HashMap;

public class AnalysisUtils {
    public static String AnalysisDataToHTMLTable(HashMap<String,AnalysisData> data, String cols, String displayNames) {
        String ret = "<table class=\"table table-stripe\">";
        String[] colNames = cols.split(",");
        String[] dispNames = displayNames.split(",");
        ret += "<tr>";
        for (String name : dispNames) {
            ret += "<th>" + name + "</th>";
        }
        ret += "</tr>";
        for (int i = 0; i < ((AnalysisData)data.values().toArray()[0]).values.size() ; i++) {
            ret += "<tr>";
            for (String col : colNames) {
                ret += "<td>" + data.get(col).values.get(i) + "</td>";
            }
            ret += "</tr>";
        }
        ret += "</table>";

        return ret;
    }
}
