package com.calnotor.common.language;

import java.util.Locale;

import org.springframework.context.support.ResourceBundleMessageSource;

/**
 * The return-code texts (resource i18n/returncode*.properties), looked up by code and locale.
 */
public class MessageSourceHelper {
	private static final MessageSourceHelper instance = new MessageSourceHelper();

	private ResourceBundleMessageSource messageSource = new ResourceBundleMessageSource();

	private MessageSourceHelper() {
		messageSource.setBasename("i18n/returncode");
		messageSource.setDefaultEncoding("UTF-8");
		messageSource.setFallbackToSystemLocale(false);
	}

	public static MessageSourceHelper getDefault() {
		return instance;
	}

	/**
	 * The text of code with args put in ({0}, {1}...); defaultMessage, formatted the same way,
	 * when the code has none. A null locale means the default texts.
	 */
	public String getMessage(String code, String defaultMessage, Locale locale, Object... args) {
		return messageSource.getMessage(code, args, defaultMessage, locale == null ? Locale.ROOT : locale);
	}
}
