/*
 * Resolves message codes to Message objects from properties or XML files, found through a resource
 * loader for one or more basenames and a locale. When cacheMillis is negative, the files for a
 * locale are merged once into a single holder that is kept until clearCache. Otherwise each
 * candidate file is searched in turn, and its holder is reloaded once the refresh interval has
 * passed and the file's modification time has changed. Candidate file names, loaded holders and
 * merged holders sit in three maps, each guarded by its own monitor. A code that cannot be
 * resolved yields a fallback message built through SystemMessageResolver.
 */
package bxm.instance.message;

import bxm.common.util.Assert;
import bxm.common.util.StringUtils;
import bxm.instance.loader.resource.ApplicationResourceLoader;
import bxm.instance.loader.resource.Resource;
import bxm.instance.loader.resource.ResourceLoader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceBundleMessageSource implements MessageSource {

	private Logger logger = LoggerFactory.getLogger(ResourceBundleMessageSource.class);

	private static final String PROPERTIES_SUFFIX = ".properties";
	private static final String XML_SUFFIX = ".xml";
	/**
	 * Order matters: an earlier basename wins over a later one for the same key.
	 */
	private String[] basenames = new String[0];
	private String defaultEncoding;
	private Properties fileEncodings;
	/**
	 * Negative means each file is loaded once and never rechecked. Zero or more is the interval
	 * after which a loaded file's modification time is checked again.
	 */
	private long cacheMillis = -1;
	private ResourceLoader resourceLoader = new ApplicationResourceLoader(true);
	/**
	 * Maps basename to locale to candidate names, most specific first; clearCache leaves this map
	 * intact.
	 */
	private final Map<String, Map<Locale, List<String>>> cachedFileNames = new HashMap<String, Map<Locale, List<String>>>();
	/**
	 * Keyed by file name without suffix. A holder with no properties records that no file was
	 * found or read.
	 */
	private final Map<String, PropertiesHolder> cachedProperties = new HashMap<String, PropertiesHolder>();
	private final Map<Locale, PropertiesHolder> cachedMergedProperties = new HashMap<Locale, PropertiesHolder>();

	public void setBasename(String basename) {
		setBasenames(new String[] { basename });
	}

	/**
	 * Each entry is trimmed and must have text. Null resets the list to empty, after which every
	 * lookup falls back.
	 */
	public void setBasenames(String[] basenames) {
		if (basenames != null) {
			this.basenames = new String[basenames.length];
			for (int i = 0; i < basenames.length; i++) {
				Assert.hasText(basenames[i], "basename can not be null or empty.");
				this.basenames[i] = basenames[i].trim();
			}
		} else {
			this.basenames = new String[0];
		}
	}

	public void setDefaultEncoding(String defaultEncoding) {
		this.defaultEncoding = defaultEncoding;
	}

	public void setFileEncodings(Properties fileEncodings) {
		this.fileEncodings = fileEncodings;
	}

	/**
	 * A value that is not an integer is ignored and leaves the previous interval in place; "60"
	 * gives 60000 ms.
	 */
	public void setCacheSeconds(String cacheSeconds) {
		try {
			int cacheSecs = Integer.parseInt(cacheSeconds);
			this.cacheMillis = (cacheSecs * 1000);
		} catch (NumberFormatException ne) {
		}
	}

	@Override
	public Message getMessage(String code, Locale locale) {
		Message message = getMessageInternal(code, locale);

		if (message != null) {
			return message;
		}

		ResourceBundleMessage rmsg = new ResourceBundleMessage(StringUtils.hasText(code) ? code : "UNDEFINED", locale);
		rmsg.setBasicMessage(SystemMessageResolver.resolveBasicMessage("UNDEFINED", new Object[] { code }, locale));
		rmsg.setDetailMessage(SystemMessageResolver.resolveDetailMessage("UNDEFINED", new Object[] { code }, locale));
		return rmsg;

	}

	private Message getMessageInternal(String code, Locale locale) {
		if (code == null) {
			return null;
		}

		if (locale == null) {
			locale = Locale.getDefault();
		}

		return resolveCode(code, locale);
	}

	/**
	 * Both branches keep the same precedence: the first basename before later ones, and the most
	 * specific file before the base file. Only the caching branch rechecks files on each lookup.
	 */
	private Message resolveCode(String code, Locale locale) {
		if (this.cacheMillis < 0) {

			PropertiesHolder holder = getMergedProperties(locale);

			Message message = holder.getMessage(code, locale);
			if (message != null)
				return message;
		} else {

			for (String basename : this.basenames) {

				List<String> filenames = listAllFilenames(basename, locale);
				for (String fname : filenames) {
					PropertiesHolder holder = getProperties(fname);
					Message message = holder.getMessage(code, locale);
					if (message != null) {
						return message;
					}
				}
			}
		}

		return null;

	}

	
	/**
	 * Files are applied in reverse precedence so that later putAll calls overwrite weaker entries.
	 * For basenames [a, b] and a non-default locale ko_KR the order is b, b_ko, b_ko_KR, a, a_ko,
	 * a_ko_KR, so a key in a_ko_KR beats the same key in b. The merged lock is held while the
	 * file-name and properties locks are taken.
	 */
	private PropertiesHolder getMergedProperties(Locale locale) {
		synchronized (this.cachedMergedProperties) {

			PropertiesHolder merged = this.cachedMergedProperties.get(locale);
			if (merged != null) {
				return merged;
			}

			Properties props = new Properties();
			// A file timestamp of -1 together with the default refresh timestamp of -1 means the
			// merged holder is never reloaded.
			merged = new PropertiesHolder(props, -1);

			for (int i = this.basenames.length - 1; i >= 0; i--) {
				List<String> filenames = listAllFilenames(this.basenames[i], locale);
				for (int j = filenames.size() - 1; j >= 0; j--) {
					String fname = filenames.get(j);
					PropertiesHolder holder = getProperties(fname);
					if (holder.getProperties() != null) {
						props.putAll(holder.getProperties());
					}
				}
			}

			this.cachedMergedProperties.put(locale, merged);
			return merged;

		}
	}

	/**
	 * Results are cached per basename and locale, so the returned list is shared between calls.
	 */
	private List<String> listAllFilenames(String basename, Locale locale) {

		synchronized (this.cachedFileNames) {

			Map<Locale, List<String>> localeMap = this.cachedFileNames.get(basename);
			if (localeMap != null) {
				List<String> filenames = localeMap.get(locale);
				if (filenames != null) {
					return filenames;
				}
			}

			List<String> filenames = new ArrayList<String>();

			// For the JVM default locale only the base file is read, so a file such as basename_ko
			// is not consulted when ko is the default.
			if (!locale.equals(Locale.getDefault())) {
				filenames.addAll(listFilenamesForLocale(basename, locale));
			}

			filenames.add(basename);

			if (localeMap != null) {
				localeMap.put(locale, filenames);
			} else {
				localeMap = new HashMap<Locale, List<String>>();
				localeMap.put(locale, filenames);
				this.cachedFileNames.put(basename, localeMap);
			}

			return filenames;
		}

	}

	/**
	 * Builds names by appending each non-empty part and inserting at the front, so the most
	 * specific name comes first: "msg" with ko_KR_X gives [msg_ko_KR_X, msg_ko_KR, msg_ko].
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

	private PropertiesHolder getProperties(String filename) {
		synchronized (this.cachedProperties) {
			PropertiesHolder holder = this.cachedProperties.get(filename);
			// A holder is reused when it never expires or was refreshed within the interval. With
			// cacheMillis 5000, a holder refreshed at t=1000 is reused at t=5500 (1000 > 500) but
			// reloaded at t=7000 (1000 > 2000 is false).
			if ((holder != null) && (holder.getRefreshTimestamp() < 0 || holder.getRefreshTimestamp() > System.currentTimeMillis()
					- this.cacheMillis)) {
				return holder;

			}

			return refreshProperties(filename, holder);
		}

	}

	private PropertiesHolder refreshProperties(String filename, PropertiesHolder holder) {

		// -1 marks the holder as permanent, matching the check in getProperties.
		long refreshTimestamp = (this.cacheMillis < 0) ? -1 : System.currentTimeMillis();

		// A .properties file takes precedence over an .xml file of the same name.
		Resource resource = resourceLoader.getResource(filename + PROPERTIES_SUFFIX);

		if (!resource.exists()) {

			resource = resourceLoader.getResource(filename + XML_SUFFIX);
		}

		if (resource.exists()) {

			long fileTimestamp = -1;
			if (this.cacheMillis >= 0) {

				try {

					fileTimestamp = resource.lastModified();
					// An unchanged modification time only extends the holder's life, which keeps
					// its cached messages and skips the reread.
					if ((holder != null) && (holder.getFileTimestamp() == fileTimestamp)) {

						logger.debug("checked timestamp for properties file [{}] - not modified.", filename);
						holder.setRefreshTimestamp(refreshTimestamp);
						return holder;
					}
				} catch (IOException e) {

					logger.debug("[{}] could not be resolved in file system.", resource, e);
					// Without a timestamp the next refresh cannot match, so it rereads the file.
					fileTimestamp = -1;
				}
			}

			try {
				Properties props = loadProperties(resource, filename);
				holder = new PropertiesHolder(props, fileTimestamp);
			} catch (IOException e) {
				logger.warn("can not parse properties file [{}].", resource.getFileName(), e);
				// A failed parse keeps the previous contents if there were any. Otherwise it
				// stores an empty holder, so lookups return null.
				if (holder == null) {
					holder = new PropertiesHolder();
				}
			}
		} else {
			logger.debug("No properties file found for [{}].", filename);
			// Storing the empty holder stops the missing file from being probed again until the
			// entry expires.
			holder = new PropertiesHolder();
		}
		holder.setRefreshTimestamp(refreshTimestamp);
		this.cachedProperties.put(filename, holder);
		return holder;
	}

	private Properties loadProperties(Resource resource, String filename) throws IOException {
		InputStream inStream = resource.getInputStream();
		Properties props = new Properties();
		try {
			// The encoding settings apply only to .properties files; XML is handed straight to
			// loadFromXML.
			if (resource.getFileName().endsWith(XML_SUFFIX)) {
				logger.debug("loading properties [{}].", resource.getFileName());
				props.loadFromXML(inStream);
			} else {
				logger.debug("loading properties [{}].", resource.getFileName());
				// The per-file encoding is looked up by the name without suffix, then
				// defaultEncoding applies. With neither, Properties.load reads the stream as
				// ISO-8859-1.
				String encoding = (this.fileEncodings != null ? this.fileEncodings.getProperty(filename) : null);
				encoding = encoding != null ? encoding : this.defaultEncoding;
				if (encoding != null) {
					props.load(new InputStreamReader(inStream, encoding));
				} else {
					props.load(inStream);
				}
			}
			return props;
		} finally {
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {
				}
			}
		}
	}

	@Override
	public void clearCache() {
		logger.debug("clearing resource bundle cache");
		synchronized (this.cachedProperties) {
			this.cachedProperties.clear();
		}
		synchronized (this.cachedMergedProperties) {
			this.cachedMergedProperties.clear();
		}
	}

	/**
	 * Wraps one loaded Properties (null when nothing was loaded) together with its file and
	 * refresh timestamps and a per-code, per-locale cache of built messages.
	 */
	private class PropertiesHolder {

		private Properties properties;
		private long fileTimestamp = -1;
		private long refreshTimestamp = -1;
		private Map<String, Map<Locale, Message>> cachedMessages = new HashMap<String, Map<Locale, Message>>();

		public PropertiesHolder() {
		}

		public PropertiesHolder(Properties properties, long fileTimestamp) {
			this.properties = properties;
			this.fileTimestamp = fileTimestamp;
		}

		public Properties getProperties() {
			return properties;
		}

		public long getFileTimestamp() {
			return fileTimestamp;
		}

		public void setRefreshTimestamp(long refreshTimestamp) {
			this.refreshTimestamp = refreshTimestamp;
		}

		public long getRefreshTimestamp() {
			return refreshTimestamp;
		}

		public String getProperty(String code) {
			if (properties == null) {
				return null;
			}
			return properties.getProperty(code);
		}

		/**
		 * A code resolves only when its bare key has text. Title, type, basic and detail text come
		 * from keys with .title, .type, .basicmessage and .detailmessage suffixes, e.g.
		 * E001.basicmessage. Misses are not cached, so they are looked up again each time.
		 */
		public Message getMessage(String code, Locale locale) {
			if (properties == null) {
				return null;
			}

			synchronized (this.cachedMessages) {
				Map<Locale, Message> localeMap = this.cachedMessages.get(code);
				if (localeMap != null) {
					Message message = localeMap.get(locale);
					if (message != null) {
						return message;
					}
				}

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

				if (localeMap == null) {
					localeMap = new HashMap<Locale, Message>();
					this.cachedMessages.put(code, localeMap);
				}
				Message message = createMessage(code, title, type, basicMessage, detailMessage, locale);
				localeMap.put(locale, message);
				return message;

			}

		}

		/**
		 * A MessageFormat is built only when the text contains both '{' and '}'. A malformed
		 * pattern makes the constructor throw IllegalArgumentException, which is not caught here.
		 */
		private Message createMessage(String code, String title, String type, String basicMessage, String detailMessage, Locale locale) {

			logger.debug("creating message for code [{}] and locale [{}].", code, locale);

			ResourceBundleMessage message = new ResourceBundleMessage(code, locale);
			message.setTitle(title);
			message.setType(type);
			message.setBasicMessage(basicMessage);
			message.setDetailMessage(detailMessage);

			if (StringUtils.hasText(basicMessage)	&& (basicMessage.indexOf('{') != -1) && (basicMessage.indexOf('}') != -1)) {
				message.setBasicMessageFormat(new MessageFormat(basicMessage, locale));
			}

			if (StringUtils.hasText(detailMessage) && (detailMessage.indexOf('{') != -1) && (detailMessage.indexOf('}') != -1)) {
				message.setDetailMessageFormat(new MessageFormat(detailMessage, locale));
			}
			return message;
		}
	}
}
