/*
 * Turns location strings into Resource handles and finds every resource under class path roots,
 * plain URLs or directories whose relative path matches an Ant pattern. Locations are split into a
 * fixed root directory and a sub-pattern; roots are found through the class loader and then
 * scanned as directories, jar-like archives or par archives. The same object caches class-file
 * metadata readers in three maps: readers by class name, class names by resource URL, and a
 * bounded least-recently-used map of readers read only once. The class loader is looked up on each
 * use, so a context-loader instance follows the calling thread.
 */
package bxm.instance.loader.resource;

import bxm.common.util.ClassUtils;
import bxm.instance.loader.classloader.internal.AbstractApplicationClassLoader;
import bxm.instance.loader.support.MetadataReader;
import bxm.instance.loader.support.SimpleMetadataReader;
import bxm.instance.support.ParURLConnection;
import bxm.instance.support.ParURLStreamHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves "classpath:", "classpath*:" (with Ant-style patterns), "file:" and other URL
 * locations against a class loader, and caches the metadata readers of its classes. Bound to an
 * application class loader, getLocalResources searches only the application-local class path.
 */
public class ApplicationResourceLoader implements ResourceLoader {

	private Logger logger = LoggerFactory.getLogger(ApplicationResourceLoader.class);

	private static final String CLASS_SUFFIX = ".class";

	/**
	 * 41 entries unless changed through setOnceReadCacheSize.
	 */
	private static final int DEFAULT_ONCE_READ_CACHE_SIZE = 25 + 16;

	private final ClassLoader classLoader;

	private final boolean useContextClassLoader;

	private final PathMatcher pathMatcher = new AntPathMatcher();

	/** class name -> reader */
	private final Map<String, MetadataReader> metadataReaderCache = new ConcurrentHashMap<String, MetadataReader>();

	/** resource URL -> class name of the reader read from it */
	private final Map<String, String> resourceClassNames = new ConcurrentHashMap<String, String>();

	/**
	 * Read by removeEldestEntry on every put; each put drops at most one eldest entry, so lowering
	 * the limit shrinks the map gradually rather than at once.
	 */
	private volatile int onceReadCacheSize = DEFAULT_ONCE_READ_CACHE_SIZE;

	/** Readers read for one-off decisions, least recently used dropped first. */
	private final Map<String, MetadataReader> onceReadCache = new LinkedHashMap<String, MetadataReader>(16, 0.75f, true) {
		private static final long serialVersionUID = 1L;

		@Override
		protected boolean removeEldestEntry(Map.Entry<String, MetadataReader> eldest) {
			return size() > onceReadCacheSize;
		}
	};

	/**
	 * @param useContextClassLoader true to resolve against the thread context class loader of the
	 *            calling thread, false to use the loader of this class
	 */
	public ApplicationResourceLoader(boolean useContextClassLoader) {
		this.classLoader = null;
		this.useContextClassLoader = useContextClassLoader;
	}

	/**
	 * Resource loader bound to the given class loader.
	 */
	public ApplicationResourceLoader(ClassLoader classLoader) {
		this.classLoader = classLoader;
		this.useContextClassLoader = false;
	}

	/**
	 * A fixed loader wins; otherwise the calling thread's context loader if enabled and non-null,
	 * else the loader of this class.
	 */
	private ClassLoader getClassLoader() {
		if (classLoader != null) {
			return classLoader;
		}
		ClassLoader cl = null;
		if (useContextClassLoader) {
			cl = Thread.currentThread().getContextClassLoader();
		}
		return (cl != null) ? cl : ApplicationResourceLoader.class.getClassLoader();
	}

	/**
	 * Bounds the cache of readers read once.
	 */
	public void setOnceReadCacheSize(int onceReadCacheSize) {
		this.onceReadCacheSize = onceReadCacheSize;
	}

	// ---------------------------------------------------------------- ResourceLoader

	@Override
	public Resource getResource(String location) {
		// Only the exact class path prefix is handled here; any other location is first tried as a
		// URL, e.g. "file:/conf/a.xml".
		if (location.startsWith(CLASSPATH_URL_PREFIX)) {
			return new ClassPathResource(location.substring(CLASSPATH_URL_PREFIX.length()));
		}
		try {
			return new URLResource(new URL(location));
		} catch (MalformedURLException e) {
			// a plain path is a class path resource
			return new ClassPathResource(location);
		}
	}

	@Override
	public Resource[] getResources(String locationPattern) throws IOException {
		return findResources(locationPattern, false);
	}

	@Override
	public Resource[] getLocalResources(String locationPattern) throws IOException {
		return findResources(locationPattern, true);
	}

	/**
	 * Results go into a LinkedHashSet so duplicate resources found through several roots appear
	 * once, in the order they were found.
	 */
	private Resource[] findResources(String locationPattern, boolean local) throws IOException {
		Set<Resource> result = new LinkedHashSet<Resource>();
		if (locationPattern.startsWith(CLASSPATH_ALL_URL_PREFIX) || locationPattern.startsWith(CLASSPATH_URL_PREFIX)) {
			boolean all = locationPattern.startsWith(CLASSPATH_ALL_URL_PREFIX);
			String path = locationPattern.substring(all ? CLASSPATH_ALL_URL_PREFIX.length() : CLASSPATH_URL_PREFIX.length());
			// ClassLoader resource names have no leading "/", so it is removed before the root
			// lookup.
			if (path.startsWith("/")) {
				path = path.substring(1);
			}
			String rootDir = pathMatcher.isPattern(path) ? determineRootDir(path) : path;
			String subPattern = path.substring(rootDir.length());
			for (URL rootUrl : findClassPathRoots(rootDir, all, local)) {
				// Without a sub-pattern each root URL found is itself a result.
				if (subPattern.length() == 0) {
					result.add(new URLResource(rootUrl));
				} else {
					collectMatchingResources(rootUrl, subPattern, result);
				}
			}
		} else {
			// Without a ':' indexOf gives -1, so prefixEnd is 0 and the whole location is treated
			// as the path.
			int prefixEnd = locationPattern.indexOf(':') + 1;
			String path = locationPattern.substring(prefixEnd);
			if (pathMatcher.isPattern(path)) {
				String rootDir = determineRootDir(path);
				// The root is resolved like a single location; for a plain path such as "conf/" it
				// becomes a class path resource whose getURL throws FileNotFoundException when
				// absent.
				Resource root = getResource(locationPattern.substring(0, prefixEnd) + rootDir);
				collectMatchingResources(root.getURL(), path.substring(rootDir.length()), result);
			} else {
				result.add(getResource(locationPattern));
			}
		}
		return result.toArray(new Resource[result.size()]);
	}

	private String determineRootDir(String path) {
		int rootDirEnd = path.length();
		while (rootDirEnd > 0 && pathMatcher.isPattern(path.substring(0, rootDirEnd))) {
			rootDirEnd = path.lastIndexOf('/', rootDirEnd - 2) + 1;
		}
		return path.substring(0, rootDirEnd);
	}

	private Set<URL> findClassPathRoots(String rootDir, boolean all, boolean local) throws IOException {
		Set<URL> roots = new LinkedHashSet<URL>();
		ClassLoader cl = getClassLoader();
		// Local search applies only to an application class loader; any other loader falls back to
		// the ordinary search below.
		if (local && cl instanceof AbstractApplicationClassLoader) {
			Enumeration<URL> urls = ((AbstractApplicationClassLoader) cl).getFinder().findApplicationResources(rootDir);
			while (urls.hasMoreElements()) {
				roots.add(urls.nextElement());
				// A single-root prefix keeps only the first application resource found.
				if (!all) {
					break;
				}
			}
		} else if (all) {
			// The class path prefix for all roots asks the loader for every resource of that name,
			// e.g. the same directory in several jars.
			Enumeration<URL> urls = cl.getResources(rootDir);
			while (urls != null && urls.hasMoreElements()) {
				roots.add(urls.nextElement());
			}
		} else {
			URL url = cl.getResource(rootDir);
			if (url != null) {
				roots.add(url);
			}
		}
		return roots;
	}

	/**
	 * Adds the resources below the root URL whose path relative to the root matches the pattern.
	 */
	private void collectMatchingResources(URL rootUrl, String subPattern, Set<Resource> result) throws IOException {
		String protocol = rootUrl.getProtocol();
		// Directories are walked on disk; only an existing directory root is scanned.
		if (URL_PROTOCOL_FILE.equals(protocol)) {
			File rootDir;
			try {
				// The URI's scheme-specific part decodes escapes such as "%20"; the raw URL file
				// is the fallback when the URL is not a valid URI.
				rootDir = new File(rootUrl.toURI().getSchemeSpecificPart());
			} catch (URISyntaxException e) {
				rootDir = new File(rootUrl.getFile());
			}
			if (rootDir.isDirectory()) {
				collectFiles(rootDir, "", subPattern, result);
			}
		} else if ("par".equals(protocol)) {
			collectParEntries(rootUrl, subPattern, result);
		} else if (URL_PROTOCOL_JAR.equals(protocol) || URL_PROTOCOL_ZIP.equals(protocol) || URL_PROTOCOL_WSJAR.equals(protocol)) {
			collectJarEntries(rootUrl, subPattern, result);
		} else {
			// Roots over other protocols give no results and only log a warning.
			logger.warn("resources of [{}] can not be searched for [{}]: unsupported protocol.", rootUrl, subPattern);
		}
	}

	/**
	 * relativeDir is the "/"-separated path from the search root, empty at the top and ending with
	 * "/" below it, so it can be matched against the sub-pattern.
	 */
	private void collectFiles(File dir, String relativeDir, String subPattern, Set<Resource> result) throws IOException {
		File[] files = dir.listFiles();
		// listFiles returns null on an I/O error or for a non-directory; such a directory yields
		// nothing.
		if (files == null) {
			return;
		}
		for (File file : files) {
			String relativePath = relativeDir + file.getName();
			if (file.isDirectory()) {
				if (pathMatcher.matchStart(subPattern, relativePath + "/")) {
					collectFiles(file, relativePath + "/", subPattern, result);
				}
			} else if (pathMatcher.match(subPattern, relativePath)) {
				// Files need a full match of their relative path.
				result.add(new URLResource(file.toURI().toURL()));
			}
		}
	}

	private void collectJarEntries(URL rootUrl, String subPattern, Set<Resource> result) throws IOException {
		String urlFile = rootUrl.getFile();
		int separatorIndex = urlFile.indexOf(JAR_URL_SEPARATOR);
		// A URL without the archive separator names no entry root, so nothing is searched.
		if (separatorIndex == -1) {
			return;
		}
		String jarFileUrl = urlFile.substring(0, separatorIndex);
		String rootEntryPath = urlFile.substring(separatorIndex + JAR_URL_SEPARATOR.length());
		// The entry root gets a trailing "/" so stripping it leaves a relative path without a
		// leading slash.
		if (rootEntryPath.length() > 0 && !rootEntryPath.endsWith("/")) {
			rootEntryPath = rootEntryPath + "/";
		}
		File file;
		try {
			// Any failure to turn the archive part into a file falls back to stripping the file
			// URL prefix by hand.
			file = new File(new URL(jarFileUrl).toURI().getSchemeSpecificPart());
		} catch (Exception e) {
			file = new File(jarFileUrl.startsWith(FILE_URL_PREFIX) ? jarFileUrl.substring(FILE_URL_PREFIX.length()) : jarFileUrl);
		}
		JarFile jarFile = null;
		try {
			// A local archive file is opened directly; otherwise the root URL's own connection
			// supplies the JarFile.
			if (file.isFile()) {
				jarFile = new JarFile(file);
			} else {
				URLConnection con = rootUrl.openConnection();
				if (!(con instanceof JarURLConnection)) {
					return;
				}
				// Caching is off so the JarFile obtained is not a shared cached instance, which
				// keeps closing it in the finally block local to this call.
				con.setUseCaches(false);
				jarFile = ((JarURLConnection) con).getJarFile();
			}
			// Entry URLs are rebuilt from the root's protocol, the archive URL, the separator and
			// the full entry name.
			String urlBase = rootUrl.getProtocol() + ":" + jarFileUrl + JAR_URL_SEPARATOR;
			for (Enumeration<JarEntry> entries = jarFile.entries(); entries.hasMoreElements();) {
				String entryPath = entries.nextElement().getName();
				if (entryPath.startsWith(rootEntryPath)) {
					String relativePath = entryPath.substring(rootEntryPath.length());
					// Directory entry names end in "/", so with a full match they are found only
					// by sub-patterns ending in "/" or "**".
					if (pathMatcher.match(subPattern, relativePath)) {
						result.add(new URLResource(new URL(urlBase + entryPath)));
					}
				}
			}
		} finally {
			// The archive is closed on every path out, including a failed match or URL
			// construction.
			if (jarFile != null) {
				jarFile.close();
			}
		}
	}

	private void collectParEntries(URL rootUrl, String subPattern, Set<Resource> result) throws IOException {
		// Only a connection of the par type can list entries; any other connection yields nothing.
		URLConnection con = rootUrl.openConnection();
		if (!(con instanceof ParURLConnection)) {
			return;
		}
		ParURLConnection parCon = (ParURLConnection) con;
		String urlFile = rootUrl.getFile();
		String rootEntryPath = parCon.getEntryName();
		// A null entry name makes every entry of the archive a candidate.
		if (rootEntryPath == null) {
			rootEntryPath = "";
		}
		if (rootEntryPath.length() > 0 && !rootEntryPath.endsWith("/")) {
			rootEntryPath = rootEntryPath + "/";
		}
		// the URL of an entry is the root URL with the entry path in place of the root entry path
		// (the root URL may name the folder without its trailing slash, e.g. "...@/classes")
		String rootEntry = (parCon.getEntryName() != null) ? parCon.getEntryName() : "";
		// The root URL with the raw entry name cut off is the base for entry URLs; the "/" is
		// added only when entries live under a folder.
		String urlBase = urlFile.endsWith(rootEntry) ? urlFile.substring(0, urlFile.length() - rootEntry.length()) : urlFile;
		if (rootEntryPath.length() > 0 && !urlBase.endsWith("/")) {
			urlBase = urlBase + "/";
		}
		Enumeration<JarEntry> entries = parCon.entries();
		try {
			while (entries.hasMoreElements()) {
				JarEntry entry = entries.nextElement();
				// A null entry ends the scan early.
				if (entry == null) {
					break;
				}
				String entryPath = entry.getName();
				if (entryPath.startsWith(rootEntryPath)) {
					String relativePath = entryPath.substring(rootEntryPath.length());
					if (pathMatcher.match(subPattern, relativePath)) {
						// Passing the handler builds the URL without needing a handler registered
						// for the "par" protocol.
						result.add(new URLResource(new URL("par", "", 0, urlBase + entryPath, new ParURLStreamHandler())));
					}
				}
			}
		} finally {
			// The enumeration is disconnected even when matching or URL construction throws.
			if (entries instanceof ParURLConnection.ParEnumeration) {
				((ParURLConnection.ParEnumeration<JarEntry>) entries).disconnect();
			}
		}
	}

	// ---------------------------------------------------------------- MetadataReaderCache

	@Override
	public MetadataReader getMetadataReader(String className) throws IOException {
		// A cache miss reads the class file through the class loader and stores the reader through
		// putMetadataReader, so its URL mapping is recorded too.
		MetadataReader reader = metadataReaderCache.get(className);
		if (reader == null) {
			reader = readMetadataReader(className);
			putMetadataReader(className, reader);
		}
		return reader;
	}

	@Override
	public MetadataReader getMetadataReader(Resource resource) throws IOException {
		// The URL is mapped to a class name first, so a reader cached by class name is also found
		// through its resource.
		String className = resourceClassNames.get(resource.getURL().toExternalForm());
		MetadataReader reader = (className != null) ? metadataReaderCache.get(className) : null;
		if (reader == null) {
			reader = readMetadataReader(resource);
			// The reader is cached under the class name read from the class file, not under any
			// name derived from the resource.
			putMetadataReader(reader.getClassMetadata().getClassName(), reader);
		}
		return reader;
	}

	@Override
	public MetadataReader readMetadataReaderOnce(String className) throws IOException {
		// A reader already in the main cache is reused; new readers go only to the bounded cache
		// and never enter the main cache or the URL map.
		MetadataReader reader = metadataReaderCache.get(className);
		if (reader != null) {
			return reader;
		}
		synchronized (onceReadCache) {
			reader = onceReadCache.get(className);
		}
		if (reader == null) {
			// The read runs outside the lock, so simultaneous callers may each read the class file
			// and the last put wins.
			reader = readMetadataReader(className);
			synchronized (onceReadCache) {
				onceReadCache.put(className, reader);
			}
		}
		return reader;
	}

	@Override
	public MetadataReader removeMetadataReaderCache(String className) {
		// Removes the class from both caches, and from the URL map when the removed reader carries
		// a URL.
		synchronized (onceReadCache) {
			onceReadCache.remove(className);
		}
		MetadataReader reader = metadataReaderCache.remove(className);
		if (reader != null && reader.getResourceURL() != null) {
			resourceClassNames.remove(reader.getResourceURL().toExternalForm());
		}
		return reader;
	}

	@Override
	public MetadataReader removeMetadataReaderCache(Resource resource) {
		try {
			// The URL mapping is removed here before delegating; an unresolvable URL returns null
			// without touching the caches.
			String className = resourceClassNames.remove(resource.getURL().toExternalForm());
			return (className != null) ? removeMetadataReaderCache(className) : null;
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	public void putMetadataReader(String className, MetadataReader reader) {
		// The URL mapping is kept only for readers that know their resource URL.
		metadataReaderCache.put(className, reader);
		if (reader.getResourceURL() != null) {
			resourceClassNames.put(reader.getResourceURL().toExternalForm(), className);
		}
	}

	@Override
	public void clearMetadataReadCache() {
		metadataReaderCache.clear();
		resourceClassNames.clear();
		synchronized (onceReadCache) {
			onceReadCache.clear();
		}
	}

	/**
	 * Reads the class file of the class through the class loader, without loading the class.
	 */
	private MetadataReader readMetadataReader(String className) throws IOException {
		// The class name is converted to a resource path ending in ".class" and looked up through
		// the current class loader.
		String path = ClassUtils.convertClassNameToResourcePath(className) + CLASS_SUFFIX;
		URL url = getClassLoader().getResource(path);
		if (url == null) {
			throw new FileNotFoundException("class file [" + path + "] for [" + className + "] is not found.");
		}
		return readMetadataReader(new URLResource(url));
	}

	private MetadataReader readMetadataReader(Resource resource) throws IOException {
		// A missing modification time does not fail the read; the reader gets null instead.
		Long lastModified = null;
		try {
			lastModified = resource.lastModified();
		} catch (IOException e) {
		}
		// The reader is given the current class loader, which its metadata may use to load
		// annotation types.
		return new SimpleMetadataReader(resource.getInputStream(), resource.getURL(), lastModified, getClassLoader());
	}

	/**
	 * Class path resource resolved against the class loader on each access.
	 */
	private class ClassPathResource implements Resource {

		private final String path;

		ClassPathResource(String path) {
			// A leading "/" is dropped because ClassLoader resource names are relative.
			this.path = path.startsWith("/") ? path.substring(1) : path;
		}

		/**
		 * Resolved anew on each call, so the result follows the loader in effect at that moment.
		 */
		private URL resolveURL() {
			return getClassLoader().getResource(path);
		}

		@Override
		public boolean exists() {
			return resolveURL() != null;
		}

		@Override
		public boolean isReadable() {
			URL url = resolveURL();
			// Readability is judged by the URL the loader resolves, with a missing resource
			// counting as unreadable.
			return url != null && new URLResource(url).isReadable();
		}

		@Override
		public URL getURL() throws IOException {
			URL url = resolveURL();
			if (url == null) {
				throw new FileNotFoundException("class path resource [" + path + "] does not exist.");
			}
			return url;
		}

		@Override
		public long lastModified() throws IOException {
			return new URLResource(getURL()).lastModified();
		}

		@Override
		public InputStream getInputStream() throws IOException {
			// Opened through the loader directly rather than through the resolved URL; the caller
			// closes the stream.
			InputStream in = getClassLoader().getResourceAsStream(path);
			if (in == null) {
				throw new FileNotFoundException("class path resource [" + path + "] does not exist.");
			}
			return in;
		}

		@Override
		public String getFileName() {
			int idx = path.lastIndexOf('/');
			return (idx >= 0) ? path.substring(idx + 1) : path;
		}

		@Override
		public boolean equals(Object obj) {
			// Two class path resources are equal only when their paths match and both loaders
			// currently resolve to the same class loader, which outer() reaches for the other
			// object.
			return (obj == this) || (obj instanceof ClassPathResource && path.equals(((ClassPathResource) obj).path)
					&& getClassLoader() == ((ClassPathResource) obj).outer().getClassLoader());
		}

		private ApplicationResourceLoader outer() {
			return ApplicationResourceLoader.this;
		}

		@Override
		public int hashCode() {
			// Uses the path alone, which stays consistent with equals as equal resources share
			// their path.
			return path.hashCode();
		}

		@Override
		public String toString() {
			return "class path resource [" + path + "]";
		}
	}

	@Override
	public String toString() {
		return "ApplicationResourceLoader[" + getClassLoader() + "]";
	}
}
