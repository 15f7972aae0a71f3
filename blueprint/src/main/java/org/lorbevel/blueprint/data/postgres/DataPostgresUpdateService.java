/*
 * Service registered as UpdateObject that writes all attributes of one data object to its row. It
 * takes the first value of the request's data context objects, requires the container's domain,
 * builds an UPDATE that sets every attribute column and matches on PBID, then binds values in the
 * order of the attribute metadata with the PBID last.
 */
package org.lorbevel.blueprint.data.postgres;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

import org.lorbevel.blueprint.base.BluePrintException;
import org.lorbevel.blueprint.base.Container;
import org.lorbevel.blueprint.base.OPTYPE;
import org.lorbevel.blueprint.base.Request;
import org.lorbevel.blueprint.base.Service;
import org.lorbevel.blueprint.data.DataContext;
import org.lorbevel.blueprint.data.DataObject;
import org.lorbevel.blueprint.data.DataObjectAttribute;

public class DataPostgresUpdateService extends Service {

	public DataPostgresUpdateService(Container a_owner) {
		super("UpdateObject", a_owner);
	}

	@Override
	public void doWork(Request a_request) throws Exception {
		DataContainerPostgres dcp = ( DataContainerPostgres )  owner;
		DataContext dc = (DataContext) a_request.getContext(OPTYPE.DATA);
		DataObject dobj = dc.objects.isEmpty() ? null : (DataObject) dc.objects.values().toArray()[0];
		if(dobj != null && dobj.getDomain().equals(dcp.getDomain())) {
			String sql = "UPDATE ";
			sql = sql + dobj.getDomain() + "." + dobj.getName() + " SET";
			// A comma goes in before every column but the first, detected by the text still ending
			// in SET; attributes title and qty give UPDATE shop.Item SET title = ?, qty = ? WHERE
			// pbid = ? .
			for (DataObjectAttribute attr : dobj.getAttributeMetaData()) {
				if(!(sql.endsWith("SET")))
					sql = sql + ",";
				sql = sql + " " + attr.name.toLowerCase() + " = ?" ;
			}
					 
			sql = sql + " WHERE pbid = ? ";
			Connection c = null;
			PreparedStatement stmnt = null;
			try {
				c =	dcp.getConnection();
				stmnt = c.prepareStatement(sql);
				// Parameters are numbered from 1 in the same order the SET clause was built, so n
				// attributes take 1 to n.
				int param =1;
				for (DataObjectAttribute attr : dobj.getAttributeMetaData()) {
					switch(attr.type) {
					case STRING:
						// INTEGER and FLOAT values pass their SQL type explicitly; the STRING,
						// DATE, TIME and TIMESTAMP casts throw ClassCastException on a value of
						// another type, which is reported as BluePrintException.
						stmnt.setString(param, (String) dobj.getAttribute(attr.name));
						break;
					case INTEGER:
						stmnt.setObject(param, dobj.getAttribute(attr.name), Types.INTEGER);
						break;
					case FLOAT:
						stmnt.setObject(param, dobj.getAttribute(attr.name), Types.DOUBLE);
						break;
					case DATE:
						stmnt.setDate(param,(Date) dobj.getAttribute(attr.name));
						break;
					case TIME:
						stmnt.setTime(param,(Time) dobj.getAttribute(attr.name));
						break;
					case TIMESTAMP:
						stmnt.setTimestamp(param,(Timestamp) dobj.getAttribute(attr.name));
						break;
					default:
						stmnt.setObject(param, dobj.getAttribute(attr.name));
						break;
					
					}
					param++;
					
				}
				
				// After the loop param is n+1, the WHERE placeholder, so the PBID selects the row;
				// a PBID with no row updates nothing and raises no error.
				stmnt.setString(param, dobj.getBPID());
				stmnt.execute();
				
				String msg = "Updated Data Object " + dobj.getName() + " with PBID " + dobj.getBPID()+ " Using SQL Text " + sql ;
				Container.getLogger().debug(msg);
			} catch (Exception e) {
				String msg = "Failed to Update Data Object " + dobj.getName() + " with PBID " + dobj.getBPID()+ " Using SQL Text " + sql + " Exception " + e.getMessage() ;
				Container.getLogger().error(msg);
				throw new BluePrintException(msg);	
			}
			finally {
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
