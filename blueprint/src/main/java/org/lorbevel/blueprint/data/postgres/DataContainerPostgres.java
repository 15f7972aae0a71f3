/*
 * Keeps a list of open JDBC connections to a PostgreSQL database and lends them to the data
 * services it registers, which borrow one with getConnection, run one statement and hand it back
 * with freeConnection in a finally block. setup must run first: it creates the pool, opens the
 * connections and only then registers the create, delete, fetch, fetch-many and update services.
 * createTable and insertObject build their SQL from a DataObject's domain (used as schema), name
 * (used as table) and attribute metadata, with the PBID held in a VARCHAR(36) primary-key column.
 */
package org.lorbevel.blueprint.data.postgres;

import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.lorbevel.blueprint.base.BluePrintException;
import org.lorbevel.blueprint.base.Container;
import org.lorbevel.blueprint.data.DataContainer;
import org.lorbevel.blueprint.data.DataObject;
import org.lorbevel.blueprint.data.DataObjectAttribute;

public class DataContainerPostgres extends DataContainer {

	/**
	 * Idle connections; null until setup runs, and a connection is absent from it while it is lent
	 * out.
	 */
	private ArrayList<Connection> pool;
	
	public DataContainerPostgres(int a_numOfOperators) {
		super(a_numOfOperators);
	}
	
	public DataContainerPostgres(String a_domain,int a_numOfOperators ) {
		super(a_domain,a_numOfOperators);
	}

	/**
	 * Opens a_poolsize connections with the same URL and credentials; if, say, the second of three
	 * fails, the first is closed, the pool is emptied and the error is rethrown, so no services
	 * are registered. With a_poolsize of 0 the services are registered but every getConnection
	 * throws.
	 */
	public void setup(String a_dburl, String a_username, String a_password, int a_poolsize) throws BluePrintException {
		
		pool = new ArrayList<Connection> ();
		
		//
		// Load Postgres Driver Class;
		//
		try {
		Class.forName("org.postgresql.Driver");
		} catch (java.lang.ClassNotFoundException  e) {
			logger.error("Postgres Data Container cannot load Postgres driver " + e.getMessage());
			throw new BluePrintException("Cannot load Postgres driver " + e.getMessage());
		}
		
		
		
		for (int i = 0 ; i < a_poolsize; i++)
			try {
				pool.add(DriverManager.getConnection(a_dburl,a_username, a_password));
			} catch (Exception e) {
				// close the connections that did open
				for (Connection c : pool)
					try { c.close(); } catch (SQLException e2) { }
				pool.clear();
				logger.error("Postgres Data Container cannot establish connection for pool using url " + a_dburl + " error message " + e.getMessage());
				throw new BluePrintException("Postgres Data Container cannot establish connection for pool using url " + a_dburl + " error message " + e.getMessage());
			}
	
		this.addService(new DataPostgresCreateService(this));
		this.addService(new DataPostgresDeleteService(this));
		this.addService(new DataPostgresFetchManyService(this));
		this.addService(new DataPostgresFetchService(this));
		this.addService(new DataPostgresUpdateService(this));
		logger.log("Postgres Data Container connection pool establsihed with " + a_poolsize + " connections");
		
	}
	
	// the pool is shared by the operators of this and other containers
	public synchronized Connection getConnection() throws BluePrintException {
		// Takes from the head while freeConnection appends to the tail, so idle connections are
		// handed out in turn; an empty pool fails at once instead of waiting for a connection to
		// come back.
		if(!pool.isEmpty()) {
			return pool.remove(0);
		}
		logger.error("Postgres Connection pool is empty on get connection request");
		throw new BluePrintException ("Connection pool is empty");
	}
	
	/**
	 * Should only receive connections taken from getConnection; a connection added twice would be
	 * lent to two callers.
	 */
	public synchronized void freeConnection(Connection a_conn)
	{
		pool.add(a_conn);
	}

	
	/**
	 * Returns true when the table holds no rows after the CREATE, which covers both a fresh table
	 * and an existing empty one, and false when rows exist.
	 */
	public boolean createTable(DataObject a_do) throws BluePrintException {
			
		boolean ret = true;
		String sql  = "CREATE TABLE IF NOT EXISTS ";
		sql = sql + a_do.getDomain() + "." + a_do.getName() + " (PBID VARCHAR(36) NOT NULL UNIQUE PRIMARY KEY ";
				
		// Example: domain shop, name Item and one STRING attribute title of size 40 give CREATE
		// TABLE IF NOT EXISTS shop.Item (PBID VARCHAR(36) NOT NULL UNIQUE PRIMARY KEY , title
		// VARCHAR(40)); other types use the type's toString text as the column type.
		for (DataObjectAttribute attr : a_do.getAttributeMetaData()) {
			sql = sql + ", " + attr.name;
			if(attr.type == DataObjectAttribute.DataType.STRING)
				sql = sql + " VARCHAR(" + attr.size + ")";
			else
				sql = sql + " " + attr.type.toString(); 
		}
		
			sql = sql + ")";
			
		Connection c = null;
		Statement stmnt = null;
		try {
			c = getConnection();
			stmnt = c.createStatement();
			stmnt.execute(sql);
			//
			// Check if created or already exist
			//
			sql = "SELECT COUNT(*) FROM " + a_do.getDomain() + "." + a_do.getName();
			ResultSet rs = stmnt.executeQuery(sql);
			
			rs.next();
			if(rs.getInt(1) == 0) {
				ret = true;
				logger.debug("Table created for Data Object " + a_do.getName() + " with SQL " + sql );
			}
			else {
				ret = false;
				logger.debug("Table exists for Data Object " + a_do.getName() + " with " + rs.getInt(1) + " object in.");
			}

		} catch (Exception e) {
			String msg = "Faild to Table for Data Object " + a_do.getName() + " with SQL " + sql + " with exception " + e.getMessage();
			logger.error(msg);
			throw new BluePrintException(msg);
		}
		finally {
			// closing the statement closes its result set
			try { if(stmnt != null) stmnt.close(); } catch (SQLException e) { }
			// Returned in finally so the connection goes back to the pool whether the statements
			// succeeded or threw.
			if(c != null)
				freeConnection(c);
		}
		
		return ret;
	}
	
	public void insertObject(DataObject a_obj) throws BluePrintException {
		String sql = "INSERT INTO ";
		String vals = " VALUES( ?";
		
		// With attributes title and qty this builds INSERT INTO shop.Item( PBID, title, qty)
		// VALUES( ?,? ,? ), one placeholder for the PBID and one per attribute.
		sql = sql + a_obj.getDomain() + "." + a_obj.getName();
		sql = sql + "( PBID";
		for (DataObjectAttribute attr : a_obj.getAttributeMetaData()) {
			sql = sql + ", " + attr.name;
			vals = vals + ",? " ;
		}
		sql = sql + ")" + vals + ")";
		
		Connection c = null;
		PreparedStatement stmnt = null;
		
		try {
			c = getConnection();
			stmnt = c.prepareStatement(sql);
			stmnt.setString(1, a_obj.getBPID());
			// Index 1 holds the PBID, so attribute values start at 2; both loops walk
			// getAttributeMetaData in the same order, which keeps columns and values aligned.
			int i=2;
			for (DataObjectAttribute attr : a_obj.getAttributeMetaData()) {
				switch(attr.type) {
				case STRING:
					// The casts throw ClassCastException when the stored value has another type;
					// that is caught below and reported as BluePrintException.
					stmnt.setString(i,( String) a_obj.getAttribute(attr.name));
					break;
				case INTEGER:
					stmnt.setObject(i, a_obj.getAttribute(attr.name), Types.INTEGER);
					break;
				case FLOAT:
					stmnt.setObject(i, a_obj.getAttribute(attr.name), Types.DOUBLE);
					break;
				case DATE:
					stmnt.setDate(i, (Date) a_obj.getAttribute(attr.name));
					break;
				case TIME:
					stmnt.setTime(i, (Time) a_obj.getAttribute(attr.name));
					break;
				case TIMESTAMP:
					stmnt.setTimestamp(i, (Timestamp) a_obj.getAttribute(attr.name));
					break;	
				default:
					stmnt.setObject(i, a_obj.getAttribute(attr.name));
					break;
				}				
				i++;
				
			}
				
				
				stmnt.executeUpdate();
				Container.getLogger().debug("created (Insert) Data Object " + a_obj.getName() + " with SQL " + sql );
			} catch (Exception e) {
				String msg = "Failed to Create (Insert) Data Object " + a_obj.getName() + " with SQL " + sql + " with exception " + e.getMessage();
				Container.getLogger().error(msg);
				throw new BluePrintException(msg);
			}
			finally {
			try { if(stmnt != null) stmnt.close(); } catch (SQLException e) { }
			if(c != null)
				freeConnection(c);
			}
	}
}
