package org.lorbevel.blueprint.data.mongo;

import com.mongodb.MongoClient;
import com.mongodb.client.MongoDatabase;

import org.lorbevel.blueprint.data.DataContainer;

/**
 * Used with data structures to implement collection of objects
 * 
 *
 */
public class DataContainerMongo extends DataContainer {
	
	private MongoClient mongoClient;
	private MongoDatabase database;
	/**
	 * Create mongo instance connecting to mongodb server running in localhost
	 * @param a_numOfOperators
	 * @param a_databasename
	 */
	public DataContainerMongo(int a_numOfOperators, String a_databasename) {
		super(a_numOfOperators);
		setup(a_databasename);
	}

	/**
	 * Create mongo instance connecting to mongodb server running in localhost
	 * @param a_domain
	 * @param a_numOfOperators
	 * @param a_databasename
	 */
	public DataContainerMongo(String a_domain, int a_numOfOperators, String a_databasename) {
		super(a_domain, a_numOfOperators);
		setup(a_databasename);
	}		
	
	private void setup(String a_databasename) {
		// The no-argument MongoClient connects to the driver's default host and port,
		// localhost:27017; the database name only selects a database on that server.
		mongoClient = new MongoClient(); 
		database = mongoClient.getDatabase(a_databasename);
		logger.log("Connected to mongodb " + a_databasename);
		// Each service casts its owner to DataContainerMongo and reads the database from it on
		// every request, so these services work only when added to this container type.
		addService(new DataMongoCreateService(this));
		addService(new DataMongoFetchService(this));
		addService(new DataMongoUpdateService(this));
		addService(new DataMongoDeleteService(this));
		addService(new DataMongoFetchManyService(this));
	}
	
	public MongoDatabase getDatabase() {
		return database;
	}
		
}
