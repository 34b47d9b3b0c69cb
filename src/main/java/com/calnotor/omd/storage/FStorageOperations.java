package com.calnotor.omd.storage;

import java.util.List;
import java.util.Map;

import org.springframework.data.mongodb.core.query.Query;

/**
 * 数据存储操作: the reads the services and virtual tables run, and the release of the storage.
 */
public interface FStorageOperations {
	/**
	 * The first stored bean of the class's collection that matches, or null.
	 */
	<T> T selectOne(Query query, Class<T> clazz);

	/**
	 * The matching rows of a collection as field maps.
	 */
	List<Map<String, Object>> select(Query query, String collectionName);

	void destroy() throws Exception;
}
