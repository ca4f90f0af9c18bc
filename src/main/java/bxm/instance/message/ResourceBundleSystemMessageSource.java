/*
 * Resolves message codes from one basename, system_messages by default, read as UTF-8 through a
 * resource loader. For each lookup it picks the single most specific locale file that exists and
 * loads, then reads the code and its suffixed keys from it. The built message is cached per code
 * and locale in concurrent maps. Unresolved codes are resolved again on each call and returned as
 * a placeholder message. clearCache does nothing, so cached messages live as long as the instance.
 */
package bxm.instance.message;

import bxm.common.util.StringUtils;
import bxm.instance.loader.resource.ApplicationResourceLoader;
import bxm.instance.loader.resource.Resource;
import bxm.instance.loader.resource.ResourceLoader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceBundleSystemMessageSource implements MessageSource {

	private Logger logger = LoggerFactory.getLogger(ResourceBundleSystemMessageSource.class);

	private static final String PROPERTIES_SUFFIX = ".properties";
	private String basename = "system_messages";
	private String encoding = "UTF-8";
	private ResourceLoader resourceLoader = new ApplicationResourceLoader(true);
	/**
	 * Maps code to locale to message. The inner maps are concurrent, which the unlocked first read
	 * in getMessageInternal relies on.
	 */
	private Map<String, Map<Locale, Message>> cachedMessages = new ConcurrentHashMap<String, Map<Locale, Message>>();

	/**
	 * Set single base name.
	 */
	public void setBasename(String basename) {
		this.basename = basename;
	}

	/**
	 * Set encoding.
	 */
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	@Override
	public Message getMessage(String code, Locale locale) {
		Message message = getMessageInternal(code, locale);

		if (message != null) {
			return message;
		}

		ResourceBundleMessage rmsg = new ResourceBundleMessage(code, locale);
		rmsg.setBasicMessage("[" + code + "] : Undefined Message");
		rmsg.setDetailMessage("[" + code + "] : Undefined Message");
		return rmsg;

	}

	private Message getMessageInternal(String code, Locale locale) {

		Message message = null;
		Map<Locale, Message> localeMap = null;

		// A failed lookup stores nothing, so an undefined code is resolved again on every call.
		if ((localeMap = cachedMessages.get(code)) != null && (message = localeMap.get(locale)) != null) {
			return message;
		}

		// Inside the lock the inner map is fetched again but the message is not, so two racing
		// threads may both resolve the code; the second put overwrites the first with an equal
		// result.
		synchronized (cachedMessages) {
			localeMap = cachedMessages.get(code);
			if (localeMap == null) {
				localeMap = new ConcurrentHashMap<Locale, Message>();
			}

			if ((message = resolveCode(code, locale)) != null) {
				localeMap.put(locale, message);
			}
			cachedMessages.put(code, localeMap);
			return message;
		}
	}

	/**
	 * The file is reread on every call; no Properties object is kept between calls.
	 */
	private Message resolveCode(String code, Locale locale) {
		Properties properties = getProperties(locale);

		if (properties == null) {
			return null;
		}

		// A code counts as defined only when its bare key has text. Its title, type and texts come
		// from keys with .title, .type, .basicmessage and .detailmessage suffixes.
		String prop = properties.getProperty(code);
		String title = properties.getProperty(code + ".title");
		String type = properties.getProperty(code + ".type");
		String basicMessage = properties.getProperty(code + ".basicmessage");
		String detailMessage = properties.getProperty(code + ".detailmessage");
		basicMessage = StringUtils.nvl(basicMessage);
		detailMessage = StringUtils.nvl(detailMessage);

		if (!StringUtils.hasText(prop)) {
			return null;
		}

		logger.debug("creating message for code [{}] and locale [{}].", code, locale);

		ResourceBundleMessage message = new ResourceBundleMessage(code, locale);
		message.setTitle(title);
		message.setType(type);
		message.setBasicMessage(basicMessage);
		message.setDetailMessage(detailMessage);

		// Formats are built only for text containing both braces; plain text leaves the format
		// unset.
		if (StringUtils.hasText(basicMessage)
				&& (basicMessage.indexOf('{') != -1)
				&& (basicMessage.indexOf('}') != -1)) {

			message.setBasicMessageFormat(new MessageFormat(basicMessage, locale));
		}

		if (StringUtils.hasText(detailMessage)
				&& (detailMessage.indexOf('{') != -1)
				&& (detailMessage.indexOf('}') != -1)) {

			message.setDetailMessageFormat(new MessageFormat(detailMessage, locale));
		}
		return message;

	}

	/**
	 * The first existing file that loads wins, even if it lacks the code. For ko_KR,
	 * system_messages_ko_KR is used alone when present, and system_messages is read only if no
	 * more specific file exists or loads.
	 */
	private Properties getProperties(Locale locale) {
		List<String> filenames = listFilenamesForLocale(basename, locale);
		filenames.add(basename);

		for (String filename : filenames) {
			Resource resource = resourceLoader.getResource(filename + PROPERTIES_SUFFIX);
			if (resource.exists()) {
				InputStream inStream = null;
				try {
					inStream = resource.getInputStream();
					Properties props = new Properties();
					props.load(new InputStreamReader(inStream, encoding));
					return props;
				} catch (IOException e) {
					logger.warn("can not parse properties file [{}].", resource.getFileName(), e);
				} finally {
					if (inStream != null) {
						try {
							inStream.close();
						} catch (IOException e) {
						}
					}
				}
			}
		}

		return null;

	}

	/**
	 * Most specific name first: system_messages with ko_KR gives [system_messages_ko_KR,
	 * system_messages_ko]. The list is new on each call, so the caller may append the base name to
	 * it.
	 */
	private List<String> listFilenamesForLocale(String basename, Locale locale) {
		List<String> names = new ArrayList<String>(3);
		String language = locale.getLanguage();
		String country = locale.getCountry();
		String variant = locale.getVariant();
		StringBuilder sb = new StringBuilder(basename);
		if (language.length() > 0) {
			sb.append('_').append(language);
			names.add(0, sb.toString());
		}

		if (country.length() > 0) {
			sb.append('_').append(country);
			names.add(0, sb.toString());
		}

		if (variant.length() > 0) {
			sb.append('_').append(variant);
			names.add(0, sb.toString());
		}
		return names;
	}

	@Override
	public void clearCache() {

	}
}
