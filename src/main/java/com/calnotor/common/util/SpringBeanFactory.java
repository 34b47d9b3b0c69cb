package com.calnotor.common.util;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Gives library code the beans of the application context. Define it as a bean in that context.
 */
public class SpringBeanFactory implements ApplicationContextAware {
	private static ApplicationContext context;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		context = applicationContext;
	}

	/**
	 * The bean of that name and type, or null when there is no context or no such bean.
	 */
	public static <T> T getBean(String name, Class<T> clazz) {
		if (context == null || !context.containsBean(name)) {
			return null;
		}
		try {
			return context.getBean(name, clazz);
		} catch (BeansException e) {
			return null;
		}
	}
}
