package com.calnotor.daemon.general.component;

import java.util.HashMap;

/**
 * 业务上下文: what the hooks of one request hand each other, by name.
 */
public class BaseUserData extends HashMap<String, Object> {
	private static final long serialVersionUID = 1L;
}
