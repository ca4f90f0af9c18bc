package bxm.instance.support;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

/**
 * 
 * .par:/entry 또는 .par:/file.jar 또는 .par:/file.jar@/entry 또는 .par:/file.jar@/file.jar@/entry
 * 형식 분석 -.par: + file.jar + "!/" + entry
 * 
 */
public class ParURLConnection extends URLConnection {

	public static final char SEPARATOR_CHAR = '@';

	public static final String SEPARATOR = "@/";

	private static final int BUFFER_SIZE = 4096;

	/**
	 * parFileURL is always a jar: URL ending at the outer archive or at one entry inside it.
	 * entryName is null when nothing follows "@/".
	 */
	private URL parFileURL;
	private String entryName;

	protected JarURLConnection parFileURLConnection;

	/**
	 * URL 스트링을 이용하여 PAR URL 커넥션 객체를 생성한다.
	 * 
	 * @param url
	 *            PAR URL
	 * @throws MalformedURLException
	 *             MalformedURLException
	 */
	public ParURLConnection(URL url) throws MalformedURLException {
		super(url);
		parseSpecs(url);
	}

	/**
	 * URL의 형식에 따라 URL과 엔트리명을 설정한다.
	 * 
	 * @param url  
	 *            PAR URL
	 * @throws MalformedURLException MalformedURLException
	 */
	private void parseSpecs(URL url) throws MalformedURLException {
		// Example: a file part "file:/a/b.par@/lib/x.jar!/com/A.class" gives parFileURL
		// "jar:file:/a/b.par!/lib/x.jar" and entryName "com/A.class", while
		// "file:/a/b.par@/conf/a.xml" gives "jar:file:/a/b.par!/" and "conf/a.xml".
		String spec = url.getFile();

		//PAR URL에 구분자(@/)가 없는 경우 에러를 발생한다.
		int separator = spec.indexOf(SEPARATOR);
		// Only the first "@/" counts. The two increments below step past both of its characters.
		if (separator == -1) {
			throw new MalformedURLException("no " + SEPARATOR + " found in url spec:" + spec);
		}
		//설정될 PAR URL
		String parFile = "jar:" + spec.substring(0, separator++) + "!/";
		//PAR URL에 대한 엔트리 또는 PAR URL
		String entry = ++separator != spec.length() ? spec.substring(separator, spec.length()) : null;
		
		//엔트리가 파일 경로인 경우.
		if (entry != null && (separator = entry.indexOf("!/")) != -1) {
			// Only the first "!/" after "@/" splits again: the part before it becomes the entry of
			// the jar URL, and the part after becomes entryName.
			parFile = parFile + entry.substring(0, separator++);
			entry = entry.substring(++separator, entry.length());
		}
		
		//PAR URL설정
		this.parFileURL = new URL(parFile);
		//엔트리명 설정
		this.entryName = entry;

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.net.URLConnection#connect()
	 */
	public void connect() throws IOException {
		// Every accessor calls connect first, so the jar connection is opened once per instance,
		// and again after getInputStream hands its archive to the returned stream.
		if (!connected) {
			this.parFileURLConnection = (JarURLConnection) parFileURL.openConnection();
			// This must be set before the jar connection connects, because URLConnection rejects
			// it afterwards with IllegalStateException.
			this.parFileURLConnection.setUseCaches(false);
			connected = true;
		}
	}

	/**
	 * 엔트리에 대한 InputStream을 반환 엔트리가 jar파일인 경우 jar 파일을 byte[]로변환 jar 파일이 아닌경우 jar파일에서 엔트리 검색
	 * 
	 * @return InputStream InputStream
	 * @throws IOException IOException
	 */
	public InputStream getInputStream() throws IOException {
		//엔트리명이 설정되지 않은 경우.
		if (this.entryName == null) {
			throw new IOException("no entry name specified");
		}

		connect();

		JarEntry jarEntry = null;

		// If the jar URL names an entry ending in "jar", entryName is searched inside that nested
		// archive. Otherwise entryName is an entry of the outer archive. getJarEntry is null when
		// the jar URL ends at "!/".
		if ((jarEntry = this.parFileURLConnection.getJarEntry()) != null && jarEntry.getName().endsWith("jar")) {
			JarEntry je = null;
			JarInputStream inStream = null;
			try {
				inStream = new JarInputStream(this.parFileURLConnection.getInputStream());
				
				//상위 PAR Jar 엔트리에서 엔트리 검색
				while ((je = inStream.getNextJarEntry()) != null) {
					if (je.getName().equals(this.entryName) == true) {
						// The entry is copied whole into memory because the finally block closes
						// the nested stream before the caller reads.
						ByteArrayOutputStream bout = new ByteArrayOutputStream();
						int bLen = 0;
						byte[] record = new byte[BUFFER_SIZE];
						do {
							// Reads until -1. A zero-length read writes nothing.
							bLen = inStream.read(record);
							if (bLen > 0) {
								bout.write(record, 0, bLen);
							}
						} while (bLen != -1);
						bout.flush();
						bout.close();
						return new ByteArrayInputStream(bout.toByteArray());
					}
				}
			} finally {
				if (inStream != null) {
					inStream.close();
				}
			}
			// Reached when no entry in the nested archive has exactly this name.
			throw new IOException("entry [" + this.entryName + "] is not exist.");
		} else {
			final JarFile parFile = getParFile();
			// The uncached archive goes to the returned stream, which closes it, or is closed below;
			// later calls on this connection open the archive again.
			connected = false;
			jarEntry = parFile.getJarEntry(this.entryName);
			if (jarEntry == null){
				parFile.close();
				throw new IOException("entry [" + this.entryName + "] is not exist.");
			}
			return new FilterInputStream(parFile.getInputStream(jarEntry)) {
				@Override
				public void close() throws IOException {
					try {
						super.close();
					} finally {
						parFile.close();
					}
				}
			};
		}
	}

	/**
	 * 엔트리 iterator 반환. 엔트리가 jar파일인 경우와 아닌 경우를 구분하여 반환
	 * 
	 * @return Enumeration Enumeration
	 * @throws IOException IOException
	 */
	public Enumeration<JarEntry> entries() throws IOException {
		connect();
		
		JarEntry jarEntry = null;
		//엔트리가 JAR 엔트리인 경우.
		//JAR 엔트리 내부의 엔트리를 차례로 반환한다.
		if ((jarEntry = parFileURLConnection.getJarEntry()) != null && jarEntry.getName().endsWith("jar")) {
			// The stream stays open between calls. It is closed when entries run out or a read
			// fails, or by disconnect if the caller stops early.
			final JarInputStream inStream = new JarInputStream(this.parFileURLConnection.getInputStream());
			return new ParEnumeration<JarEntry>() {
				JarEntry entry = null;
				boolean closed = false;

				@Override
				public boolean hasMoreElements() {
					if (entry != null)
						return true;
					try {
						entry = inStream.getNextJarEntry();
					} catch (IOException e) {
						if (inStream != null) {
							try {
								inStream.close();
							} catch (IOException iee) {
							}
						}
						return false;
					}
					if (entry == null && inStream != null) {
						try {
							inStream.close();
							closed = true;
						} catch (IOException iee) {
						}
					}
					return (entry != null) ? true : false;
				}

				// Returns null instead of throwing once the entries are exhausted.
				@Override
				public JarEntry nextElement() {
					if (hasMoreElements()) {
						JarEntry result = entry;
						entry = null;
						return result;
					}
					return null;
				}

				@Override
				public void disconnect() {
					if (inStream != null && !closed) {
						try {
							inStream.close();
						} catch (IOException iee) {
						}
					}
				}
			};
		} else {
			//엔트리가 JAR 엔트리가 아닌 경우
			//엔트리명으로 시작하는 엔트리명을 가지는 엔트리를 반환.
			final JarEntry filter = getParEntry();
			// The filter is null when entryName is unset or absent from the archive, and then
			// nothing is returned. Otherwise every entry whose name starts with the filter's name
			// is returned, itself included; for example, "conf/" matches "conf/a.xml".
			final Enumeration<JarEntry> entries = getParFile().entries();
			return new ParEnumeration<JarEntry>() {
				JarEntry entry = null;

				public boolean hasMoreElements() {
					if (filter == null) {
						return false;
					} else {
						if (entry != null) {
							return true;
						} else {
							if (entries.hasMoreElements()) {
								// Skips entries that don't match. entry is left null if the
								// archive runs out first.
								while (entries.hasMoreElements() == true
										&& (entry = entries.nextElement()) != null
										&& entry.getName().startsWith(filter.getName()) == false) {
									entry = null;
								}
								if (entry == null) {
									return false;
								}
							} else {
								return false;
							}
						}
					}
					return true;
				}

				public JarEntry nextElement() {
					if (hasMoreElements()) {
						JarEntry result = entry;
						entry = null;
						return result;
					}
					return null;
				}

				// Nothing to close, since the JarFile belongs to the jar connection.
				public void disconnect() {

				}
			};
		}
	}

	/**
	 * PAR URL 반환
	 * 
	 * @return URL URL
	 */
	public URL getParFileURL() {
		return parFileURL;
	}

	/**
	 * 엔트리 명 반환.
	 * 
	 * @return String entryName
	 */
	public String getEntryName() {
		return entryName;
	}

	/**
	 * PAR JAR 객체 반환
	 * 
	 * @return JarFile JarFile
	 * @throws IOException IOException
	 */
	public JarFile getParFile() throws IOException {
		connect();
		return parFileURLConnection.getJarFile();
	}

	/**
	 * PAR JAR 사용자 Manifest 반환
	 * 
	 * @return Manifest Manifest
	 * @throws IOException IOException
	 */
	public Manifest getManifest() throws IOException {
		return getParFile().getManifest();
	}

	/**
	 * PAR JAR의 엔트리 객체 반환
	 * 
	 * @return JarEntry JarEntry
	 * @throws IOException IOException
	 */
	public JarEntry getParEntry() throws IOException {
		if (this.entryName != null) {
			return getParFile().getJarEntry(this.entryName);
		}
		return null;
	}

	/**
	 * 엔트리 속성 반환.
	 * 
	 * @return Attributes Attributes
	 * @throws IOException IOException
	 */
	public Attributes getAttributes() throws IOException {
		JarEntry e = getParEntry();
		return e != null ? e.getAttributes() : null;
	}

	/**
	 * Manifest의 메인 Attributes 반환.
	 * 
	 * @return Attributes Attributes
	 * @throws IOException IOException
	 */
	public Attributes getMainAttributes() throws IOException {
		Manifest man = getManifest();
		return man != null ? man.getMainAttributes() : null;
	}

	/**
	 * 엔트리에 관련된 서명자 인증서 반환.
	 * 
	 * @return Certificate[] Certificate[]
	 * @throws IOException IOException
	 */
	public Certificate[] getCertificates() throws IOException {
		// A JarEntry reports certificates only after its data has been read through, so this can
		// be null.
		JarEntry e = getParEntry();
		return e != null ? e.getCertificates() : null;
	}

	/**
	 * Enumeration 인터페이스를 확장하고 disconnect 메서드를 추가한 인터페이스선언
	 */
	public interface ParEnumeration<E> extends Enumeration<E> {
		/**
		 * Lets a caller release a nested-archive stream without reading it to the end.
		 */
		public void disconnect();
	}

}
