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

public class AnalysisRunPostgresQuery extends Service{
	private DataContainerPostgres dataSource;
	
	public AnalysisRunPostgresQuery(Container a_owner, DataContainerPostgres a_dataSource) {
		super("RunPostgresQuery", a_owner);
		dataSource = a_dataSource;
	}

	@Override
	public void doWork(Request a_request) throws Exception {
		AnalysisRequest ar = (AnalysisRequest)a_request;
		AnalysisContext ac = (AnalysisContext)a_request.getContext(OPTYPE.ANALYSIS);
		String sql = (String) ar.getConfigParameters().get("sql");
		Connection conn = null;
		if (sql != null) {
			try {
				conn = dataSource.getConnection();
				PreparedStatement stmt = conn.prepareStatement(sql);
				int col = 0;
				for(AnalysisData ad: ac.inParameters) {
					col++;
					switch(ad.type) {
						case STRING:
							stmt.setString(col, (String)ad.values.get(0));
							break;
						case FLOAT:
							stmt.setFloat(col, (float)ad.values.get(0));
							break;
						case DATE:
							stmt.setDate(col, (Date)ad.values.get(0));
							break;
						case INTEGER:
							stmt.setInt(col, (int)ad.values.get(0));
							break;
						case TIME:
							stmt.setTime(col, (Time)ad.values.get(0));
							break;
						case TIMESTAMP:
							stmt.setTimestamp(col, (Timestamp)ad.values.get(0));
							break;
					}
				}
			    ResultSet rs = stmt.executeQuery();
			    while(rs.next()) {
			    	for(AnalysisData dp: ac.analysisData.values()) {
			    		switch(dp.type) {
							case STRING:
								dp.values.add(rs.getString(dp.name));
								break;
							case FLOAT:
								dp.values.add(rs.getDouble(dp.name));
								break;
							case DATE:
								dp.values.add(rs.getDate(dp.name));
								break;
							case INTEGER:
								dp.values.add(rs.getInt(dp.name));
								break;
							case TIME:
								dp.values.add(rs.getDate(dp.name));
								break;
							case TIMESTAMP:
								dp.values.add(rs.getTimestamp(dp.name));
								break;
			    		}
			    	}
			    }
			    dataSource.freeConnection(conn);
			    return;
			}
			catch(Exception e) {
				if (conn != null) dataSource.freeConnection(conn);
				throw new BluePrintException("Error executing query in RunPostgresQuery "+e.getMessage());
			}
		}
		else
			throw new BluePrintException("No SQL defined for request to RunPostgresQuery ");
		
	}

	
}
