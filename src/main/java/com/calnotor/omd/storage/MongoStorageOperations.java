package com.calnotor.omd.storage;

import com.calnotor.common.entity.RowMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.SimpleMongoDbFactory;
import org.springframework.data.mongodb.core.convert.MongoConverter;
import org.springframework.data.mongodb.core.query.Query;

/**
 * FStorageOperations over MongoDB: a template of its own on the connections and mapping of the
 * template it is made from. destroy releases its own factory; the connections stay open.
 */
public class MongoStorageOperations extends MongoTemplate implements FStorageOperations {
	private SimpleMongoDbFactory factory;

	public MongoStorageOperations(MongoTemplate template) {
		this(new SimpleMongoDbFactory(template.getDb().getMongo(), template.getDb().getName()), template.getConverter());
	}

	private MongoStorageOperations(SimpleMongoDbFactory factory, MongoConverter converter) {
		super(factory, converter);
		this.factory = factory;
	}

	@Override
	public <T> T selectOne(Query query, Class<T> clazz) {
		return findOne(query, clazz);
	}

	@Override
	public List<Map<String, Object>> select(Query query, String collectionName) {
		return new ArrayList<Map<String, Object>>(find(query, RowMap.class, collectionName));
	}

	@Override
	public void destroy() throws Exception {
		factory.destroy();
	}
}
