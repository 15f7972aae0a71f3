/*
 * Service registered as FetchMany that reads every row of one table into a list of data objects.
 * The request must be a DataRequest; its class object supplies domain, name and attribute
 * metadata, and must share the container's domain. Each row becomes a new object created from the
 * PBID column and filled column by column, and the finished list is put into the data context's
 * objectLists under the object name.
 */
package org.lorbevel.blueprint.data.postgres;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import org.lorbevel.blueprint.base.BluePrintException;
import org.lorbevel.blueprint.base.Container;
import org.lorbevel.blueprint.base.OPTYPE;
import org.lorbevel.blueprint.base.Request;
import org.lorbevel.blueprint.base.Service;
import org.lorbevel.blueprint.data.DataContext;
import org.lorbevel.blueprint.data.DataObject;
import org.lorbevel.blueprint.data.DataObjectAttribute;
import org.lorbevel.blueprint.data.DataRequest;

public class DataPostgresFetchManyService extends Service {

	public DataPostgresFetchManyService(Container a_owner) {
		super("FetchMany", a_owner);
	}

	@Override
	public void doWork(Request a_request) throws Exception {
		DataContainerPostgres dcp = ( DataContainerPostgres )  owner;
		DataContext dc = (DataContext) a_request.getContext(OPTYPE.DATA);
		// The cast happens before the try, so a request of another type fails with
		// ClassCastException rather than BluePrintException.
		DataObject dobj = ((DataRequest) a_request).getClassObj();
		ArrayList<DataObject> dobjs= new ArrayList<DataObject>();
		if(dobj != null && dobj.getDomain().equals(dcp.getDomain())) {
			String sql = "SELECT * FROM ";
			sql = sql + dobj.getDomain() + "." + dobj.getName();
			Connection c = null;
			Statement stmnt = null;
			try {
				c =	dcp.getConnection();
				stmnt = c.createStatement();
				ResultSet rs = stmnt.executeQuery(sql);
				while (rs.next()) {
					// dobj is replaced by each new object, so the next row is created from the
					// previous row's object, and the name used below comes from the last one.
					dobj = dobj.CreateDataObject(rs.getString("pbid"));
					for (DataObjectAttribute attr : dobj.getAttributeMetaData()) {
						switch(attr.type) {
						case STRING:
							// Column names are lowercased because PostgreSQL folds unquoted
							// identifiers, such as those created by createTable, to lower case.
							dobj.setAttribute(attr.name, rs.getString(attr.name.toLowerCase()));
							break;
						case INTEGER:
							// getInt and getDouble return 0 for SQL NULL, so a null number is read
							// back as zero.
							dobj.setAttribute(attr.name, rs.getInt(attr.name.toLowerCase()));
							break;
						case FLOAT:
							dobj.setAttribute(attr.name, rs.getDouble(attr.name.toLowerCase()));
							break;
						case DATE:
							dobj.setAttribute(attr.name, rs.getDate(attr.name.toLowerCase()));
							break;
						case TIME:
							dobj.setAttribute(attr.name, rs.getTime(attr.name.toLowerCase()));
							break;
						case TIMESTAMP:
							dobj.setAttribute(attr.name, rs.getTimestamp(attr.name.toLowerCase()));	
							break;
						default:
							dobj.setAttribute(attr.name, rs.getObject(attr.name.toLowerCase()));
							break;

						}
					}
					dobjs.add(dobj);
				}

				// An empty table still stores an empty list, under the class object's name.
				dc.objectLists.put(dobj.getName(), dobjs);
				String msg = "Fetched " + dobjs.size() + " Data Objects " + dobj.getName()+ " Using SQL Text " + sql ;
				Container.getLogger().debug(msg);
			} catch (Exception e) {
				String msg = "Failed to Fetch Data Objects " + dobj.getName() +  " Using SQL Text " + sql + " Exception " + e.getMessage() ;
				Container.getLogger().error(msg);
				throw new BluePrintException(msg);		
			}
			finally {
				// closing the statement closes its result set
				if(stmnt != null)
					stmnt.close();
				if(c!= null)
					dcp.freeConnection(c);
			}
		}
		else
			throw new BluePrintException(this  , "No object or object not of domain " + owner.getDomain()  );

	}


}
