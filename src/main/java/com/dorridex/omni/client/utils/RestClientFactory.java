/*
 * Builds Jersey Client objects for a commons-pool2 object pool. The pool calls create whenever it
 * needs another client, and wrap puts each client in a DefaultPooledObject so the pool can track
 * its state.
 */
package com.dorridex.omni.client.utils;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;

/**
 * @ClassName: RestClientFactory
 * @Description: RestClient对象池工厂
 */
public class RestClientFactory extends BasePooledObjectFactory<Client> {

	/**
	 * @MethodDesc:产生一个对象
	 * @return
	 * @throws Exception
	 * @see org.apache.commons.pool2.BasePooledObjectFactory#create()
	 * @Override
	 */
	@Override
	public Client create() throws Exception {
		// Each call builds its own default config, so no two pooled clients share a config object.
		ClientConfig config = new DefaultClientConfig();
		Client client = Client.create(config);
		return client;
	}

	/**
	 * @MethodDesc:封装对象
	 * @param client
	 * @return
	 * @see org.apache.commons.pool2.BasePooledObjectFactory#wrap(java.lang.Object)
	 * @Override
	 */
	@Override
	public PooledObject<Client> wrap(Client client) {
		return new DefaultPooledObject<Client>(client);
	}

}
