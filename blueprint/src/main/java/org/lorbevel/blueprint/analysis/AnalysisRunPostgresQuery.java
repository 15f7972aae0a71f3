/*
 * Runs the SQL held in a request's config parameters against a Postgres data container and adds
 * the resulting rows to the analysis context. In-parameters are bound to the statement's
 * placeholders in list order. Each result row then appends one value to every out-parameter
 * column, read by column name. The connection is borrowed from the container and handed back on
 * both the success path and the error path.
 */
package org.lorbevel.blueprint.analysis;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Time;
import java.sql.Timestamp;

import org.lorbevel.blueprint.base.BluePrintException;
import org.lorbevel.blueprint.base.Container;
import org.lorbevel.blueprint.base.OPTYPE;
import org.lorbevel.blueprint.base.Request;
import org.lorbevel.blueprint.base.Service;
import org.lorbevel.blueprint.data.postgres.DataContainerPostgres;

public class AnalysisRunPostgresQuery extends Service {
    private DataContainerPostgres dataSource;

    public AnalysisRunPostgresQuery(Container owner, DataContainerPostgres dataSource) {
        super("RunPostgresQuery", owner);
        this.dataSource = dataSource;
    }

    @Override
    public void doWork(Request request) throws Exception {
        AnalysisRequest ar = (AnalysisRequest) request;
        AnalysisContext ac = (AnalysisContext) request.getContext(OPTYPE.ANALYSIS);
        // The sql entry comes from the dataservice section of the analysis definition; if it is
        // missing, the service throws instead of querying.
        String sql = ar.getConfigParameters().get("sql");
        Connection conn = null;
        PreparedStatement stmt = null;
        if (sql != null) {

            try {
                conn = dataSource.getConnection();
                stmt = conn.prepareStatement(sql);

                // load the parameters in the statement
                int col = 0;
                // JDBC parameter indexes start at 1, so col is raised before binding; the first
                // in-parameter binds to index 1.
                for (AnalysisData ad : ac.inParameters) {
                    col++;
                    switch (ad.type) {
                        // Only the first value of each in-parameter is bound, and its runtime
                        // class must match the declared type; for example, an INTEGER parameter
                        // needs an Integer.
                        case STRING -> stmt.setString(col, (String) ad.values.get(0));
                        case INTEGER -> stmt.setInt(col, (Integer) ad.values.get(0));
                        case FLOAT -> stmt.setFloat(col, (Float) ad.values.get(0));
                        case DATE -> stmt.setDate(col, (Date) ad.values.get(0));
                        case TIME -> stmt.setTime(col, (Time) ad.values.get(0));
                        case TIMESTAMP -> stmt.setTimestamp(col, (Timestamp) ad.values.get(0));
                    }
                }
                ResultSet rs = stmt.executeQuery();

                // Values are appended to the existing lists, so after three rows each column holds
                // three more entries, in row order.
                while (rs.next()) {
                    // put the data into the analysis context
                    for (AnalysisData dp : ac.analysisData.values()) {
                        switch (dp.type) {
                            case STRING -> dp.values.add(rs.getString(dp.name));
                            case INTEGER -> dp.values.add(rs.getInt(dp.name));
                            // FLOAT columns are read back as Double, while FLOAT inputs are bound
                            // as Float.
                            case FLOAT -> dp.values.add(rs.getDouble(dp.name));
                            case DATE -> dp.values.add(rs.getDate(dp.name));
                            case TIME -> dp.values.add(rs.getTime(dp.name));
                            case TIMESTAMP -> dp.values.add(rs.getTimestamp(dp.name));
                        }
                    }
                }
                // closing the statement closes its result set
                stmt.close();
                dataSource.freeConnection(conn);
            } catch (Exception e) {
                if (stmt != null)
                    stmt.close();
                if (conn != null)
                    dataSource.freeConnection(conn);
                // The new exception carries only the cause's message text.
                throw new BluePrintException("Error executing query in RunPostgresQuery "+e.getMessage());
            }
        }
        else
            throw new BluePrintException("No SQL defined for request to RunPostgresQuery ");
    }


}
