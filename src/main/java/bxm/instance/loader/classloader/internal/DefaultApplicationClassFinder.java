/*
 * Finds class files and resources by searching an ordered list of classpath URLs. Supported
 * entries are plain directories, jar and zip archives, and par archives read through
 * ParURLConnection. The main list is a copy-on-write list that is changed under the instance lock,
 * so lookups loop over a stable snapshot without locking. Each add or remove also captures a fresh
 * access-control context, and the classpath-wide privileged lookups run within it. Single-resource
 * lookup goes through findResource(URL, String), which the classpath search and both lazy
 * enumerations call for each entry; its result passes through checkURL, which drops URLs the
 * security manager refuses. A separate local application list is searched only by
 * findApplicationResources.
 */
package bxm.instance.loader.classloader.internal;

import bxm.common.util.ClassUtils;
import bxm.common.util.StringUtils;
import bxm.instance.loader.resource.ClassSource;
import bxm.instance.loader.resource.FileClassSource;
import bxm.instance.loader.resource.JarClassSource;
import bxm.instance.loader.resource.ParURLResourceClassSource;
import bxm.instance.loader.resource.ZipClassSource;
import bxm.instance.support.ParURLConnection;
import bxm.instance.support.ParURLStreamHandler;

import java.io.File;
import java.io.FilePermission;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.SocketPermission;
import java.net.URL;
import java.net.URLConnection;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.Permission;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * classpath하위에 class/resource를 탐색함에 있어 url/class 정보를 가져올수 있도록
 * 한다.
 */
public class DefaultApplicationClassFinder implements ApplicationClassFinder {
	
	/**
	 * Only the class lookups log failures for an entry; the resource lookups swallow them
	 * silently.
	 */
	private Logger logger = LoggerFactory.getLogger(DefaultApplicationClassFinder.class);
	
	/** class resource 구분자. */
	private static final String PATH_SEPARATOR = System.getProperty("path.separator");
	
	/** 컨테이너에 구분된 자원 경로들.(Repository Path's) */
	private CopyOnWriteArrayList<URL> classpath =  new CopyOnWriteArrayList<URL>();
	/**
	 * Searched only by findApplicationResources; class lookups, findResource and findResources
	 * never read it.
	 */
	private CopyOnWriteArrayList<URL> localAppclasspath =  new CopyOnWriteArrayList<URL>();
	
	/**
	 * Set once in the constructor; later addClassPath or removeClassPath calls change classpath
	 * but leave this field as first given.
	 */
	private URL[] initialUrls;

	/** 클래스 및 소스 파일를 패치하기 위해 사용된다.
	 * ( doPrivileged() 호출에서 쓰여진다. ) 
	 */
	private AccessControlContext acc = null;
		
	/**
	 * Order is kept because every lookup returns the first matching entry; a null array throws
	 * NullPointerException in the loop.
	 */
	public DefaultApplicationClassFinder(URL[] urls) {
		initialUrls = urls;
		for(URL url : urls) {
			classpath.add(url);
		}
		// doPrivileged calls made with this context are limited to what the code that built or
		// last changed the classpath was allowed to do.
		acc = AccessController.getContext();
	}

	/**
	 * classpath에 파일 patch를 추가 한다.
	 * 
	 * @param urls
	 */
	@Override
	public synchronized void addClassPath(URL[] urls) {
		// Duplicates are not filtered; a URL added twice is searched twice and is returned twice
		// by getURLs and findResources.
		for(URL url : urls) {
			classpath.add(url);
		}
		acc = AccessController.getContext();
	}
	
	/**
	 * classpath에 파일 patch를 삭제 한다.
	 * 
	 * @param urls
	 */
	public synchronized void removeClassPath(URL[] urls) {
		// removeAll drops every equal occurrence, so an entry added twice is removed entirely by
		// one call.
		classpath.removeAll(Arrays.asList(urls));
		acc = AccessController.getContext();
	}
	
	@Override
	public void setLocalApplicationClasspaths(List<URL> localAppClasspath) {
		// A null argument throws from addAll after the list has already been cleared, which leaves
		// it empty.
		localAppclasspath.clear();
		localAppclasspath.addAll(localAppClasspath);
	}
	
	@Override
	public URL[] getLocalApplicationClasspaths() {
		// Returns a new array, so callers cannot change the list through it.
		return localAppclasspath.toArray(new URL[localAppclasspath.size()]);
	}

	/**
	 * 초기 선언된 classpath 파일 patch를 반환 한다.
	 * 
	 * @return
	 */
	@Override
	public URL[] getInitialUrls() {
		// Returns the stored array itself, not the live classpath.
		return initialUrls;
	}

	/**
	 * 현재 사용하고 있는 classpath 정보를 String 형태로 반환 한다.
	 * 
	 * @return
	 */
	@Override
	public String getClassPath() {
		// Example: entries file:/a/ and file:/b/ with ':' as the separator build
		// "file:/a/:file:/b/:". The trailing separator character is then removed, giving
		// "file:/a/:file:/b/". An empty classpath returns "".
		StringBuffer path = new StringBuffer();
        URL[] urls = classpath.toArray(new URL[classpath.size()]);
        for (URL pathElement : urls){
            path.append(pathElement + PATH_SEPARATOR);
        }
        if (path.lastIndexOf(PATH_SEPARATOR) != -1){
        	path.deleteCharAt(path.lastIndexOf(PATH_SEPARATOR));
        }
        return path.toString();
	}
	
	/**
	 * URL에 대한 Permission 여부를 확인 한다.
	 * 
	 * @param url
	 * @return
	 */
    public URL checkURL(URL url) {
        // Any failure in check, including an IOException while opening the connection, becomes
        // null, so callers treat a refused URL the same as a missing one.
        try { 
            check(url);
        } catch (Exception e) {
            return null;
        }
        return url;
    }
    
    /**
     * URL에 대한 Permission 여부를 확인 한다.
     * 
     * @param url
     * @throws IOException
     */
    void check(URL url)
    throws IOException {
    	
        // With no security manager installed nothing is checked, and every URL passes.
        SecurityManager security = System.getSecurityManager();
        if (security != null) {
            // The connection object only reports the permission needed to read this URL; no data
            // is read here.
            URLConnection urlConnection = url.openConnection();
            Permission perm = urlConnection.getPermission();
            if (perm != null) {
                try {
                    security.checkPermission(perm);
                } catch (SecurityException se) {
                    // fallback to checkRead/checkConnect
                    if ((perm instanceof FilePermission) 
                        && perm.getActions().indexOf("read") != -1) {
                        // If the general check fails, a file read permission is tried again with
                        // checkRead on the same path.
                        security.checkRead(perm.getName());
                    } else if ((perm instanceof SocketPermission)
                               && perm.getActions().indexOf("connect") != -1) {
                        
                    	// A connect permission is checked against the host and port of the outer
                    	// archive file, taken from jar: and par: connections, rather than the
                    	// entry URL.
                    	URL locUrl = url;
                        if (urlConnection instanceof JarURLConnection) {
                            locUrl = ((JarURLConnection) urlConnection).getJarFileURL();
                        }else if (urlConnection instanceof ParURLConnection) {
                            locUrl = ((ParURLConnection) urlConnection).getParFileURL();
                        }
                        security.checkConnect(locUrl.getHost(), locUrl.getPort());
                    } else {
                        // Any other kind of permission rethrows the original SecurityException.
                        throw se;
                    }
                }
            }
        }
    }
	
    /**
     * 지정된 class명을 클래스 소스가 존재 하는지 여부를 조사한다.
     * 
     * @param name class명
     */
	public boolean existClassSource(final String name) {
		// Runs within the stored context and stops at the first entry that holds the class file;
		// returns false if none does.
		return AccessController.doPrivileged(new PrivilegedAction<Boolean>(){
			@Override
			public Boolean run() {
		        for (URL url : classpath){
		        	// 지원하지 않는 protocol은 로그 처리 없이 예외를 전달한다.
		        	String protocol = url.getProtocol();
		        	// This check sits outside the try, so an unsupported protocol aborts the whole
		        	// search with IllegalStateException. That exception reaches the caller instead
		        	// of being logged, and entries before it have already been tried.
		        	if(!"file".equalsIgnoreCase(protocol) && !"jar".equalsIgnoreCase(protocol)
		        			&& !"zip".equalsIgnoreCase(protocol) && !"par".equalsIgnoreCase(protocol)) {
		        		throw new IllegalStateException("unsupported url protocol. [" + url.getProtocol() + "]");
		        	}
					try {
						if("file".equalsIgnoreCase(url.getProtocol())) {
	        				// The URL's file part is used directly as a filesystem path; a missing
	        				// directory just moves on to the next entry.
	        				File dir = new File(StringUtils.cleanPath(url.getFile()));
	        				if(dir.exists() && dir.isDirectory()) {
		                        File srcFile = new File(dir.getAbsolutePath() + File.separatorChar + ClassUtils.convertClassNameToResourcePath(name) + ".class");
		                        if(srcFile.exists()) {
		                        	return true;
		                        }
		        			}
	        			}else if("jar".equalsIgnoreCase(url.getProtocol())) {
	        				// For jar entries, the file part must name an existing local file;
	        				// otherwise the entry is skipped without a log.
	        				File fs = new File(StringUtils.cleanPath(url.getFile()));
	        				if(fs.exists() && fs.isFile()) {
	        					// The archive is opened for each lookup and closed in finally,
	        					// even when returning true.
	        					JarFile jf = new JarFile(fs);
		                        try {
		                        if(jf.getJarEntry(ClassUtils.convertClassNameToResourcePath(name) + ".class") != null) {
		                        	return true;
		                        }
		                        }finally {
		                        	try{jf.close();}catch(Exception ee){;}
		                        }
	        				}
	        			}else if("zip".equalsIgnoreCase(url.getProtocol())) {
	        				File fs = new File(StringUtils.cleanPath(url.getFile()));
	        				if(fs.exists() && fs.isFile()) {
	        					ZipFile zf = new ZipFile(fs);
		                        try {
		                        if(zf.getEntry(ClassUtils.convertClassNameToResourcePath(name) + ".class") != null) {
		                        	return true;
		                        }
		                        }finally {
		                        	try{zf.close();}catch(Exception ee){;}
		                        }
	        				}
	        			}else if("par".equalsIgnoreCase(url.getProtocol())) {
	        				// The URL's file suffix decides where to look. Paths ending in
	        				// "classes" or "bin" map to that top-level folder inside the par
	        				// archive; a path ending in "jar" is a nested jar reached through a
	        				// second par URL.
	        				ParURLConnection pcon = (ParURLConnection)url.openConnection();
	        				JarFile parFile = pcon.getParFile();
	        				String respath = ClassUtils.convertClassNameToResourcePath(name) + ".class";
	        				
	        				if(url.getFile().endsWith("classes")) {
		                        if(parFile.getEntry("classes/" + respath) != null) {
		                        	return true;
		                        }
	        				}else if(url.getFile().endsWith("bin")) {
		                        if(parFile.getEntry("bin/" + respath) != null) {
		                        	return true;
		                        }
	        				}else if(url.getFile().endsWith("jar")) {
		                        URL resUrl = new URL("par","", 0, url.getFile() + "!/" + respath, new ParURLStreamHandler());
		                        ParURLConnection resCon = (ParURLConnection)resUrl.openConnection();
		                        
		                        InputStream inStream = null;
		                        try {
		                            if ( (inStream = resCon.getInputStream()) != null ){
			                        	return true;
		                            }
		                        }catch(IOException ie){
		                        	;
		                        }finally {
		                        	if(inStream != null) try{inStream.close();}catch(Exception ee){;}
		                        }
	        				}
	        			}
	                    
					}catch(Exception e) {
						// Any other failure for one entry, such as an unreadable archive, is
						// logged, and the loop goes on to the next entry.
						logger.error(e.getMessage(), e);
					}

		        }//for	        		        
		        
		        return false;
		        
			}
        }, acc).booleanValue();
	}

	
    /**
     * 지정된 class명을 클래스 소스를 조회한다.
     * 
     * @param name class명
     */
	public synchronized ClassSource findClassSource(final String name) {
        // Synchronized, so class lookups on one finder run one at a time. The search follows the
        // same order and rules as existClassSource but returns a ClassSource for the first match.
        ClassSource clsSource = null;
        
        clsSource = AccessController.doPrivileged(new PrivilegedAction<ClassSource>(){
			@Override
			public ClassSource run() {
		        for (URL url : classpath){
		        	// 지원하지 않는 protocol은 로그 처리 없이 예외를 전달한다.
		        	String protocol = url.getProtocol();
		        	if(!"file".equalsIgnoreCase(protocol) && !"jar".equalsIgnoreCase(protocol)
		        			&& !"zip".equalsIgnoreCase(protocol) && !"par".equalsIgnoreCase(protocol)) {
		        		throw new IllegalStateException("unsupported url protocol. [" + url.getProtocol() + "]");
		        	}
					try {
						if("file".equalsIgnoreCase(url.getProtocol())) {
	        				File dir = new File(StringUtils.cleanPath(url.getFile()));
	        				if(dir.exists() && dir.isDirectory()) {
		                        File srcFile = new File(dir.getAbsolutePath() + File.separatorChar + ClassUtils.convertClassNameToResourcePath(name) + ".class");
		                        if(srcFile.exists()) {
		                        	return new FileClassSource(url, srcFile, name);
		                        }
		        			}
	        			}else if("jar".equalsIgnoreCase(url.getProtocol())) {
	        				File fs = new File(StringUtils.cleanPath(url.getFile()));
	        				if(fs.exists() && fs.isFile()) {
	        					// On a match the open JarFile is handed to the JarClassSource; it
	        					// is closed here only when the entry is missing.
	        					JarFile jf = new JarFile(fs);
		                        if(jf.getJarEntry(ClassUtils.convertClassNameToResourcePath(name) + ".class") != null) {
		                        	return new JarClassSource(url, jf, name);
		                        }
		                        try{jf.close();}catch(Exception ee){;}
	        				}
	        			}else if("zip".equalsIgnoreCase(url.getProtocol())) {
	        				File fs = new File(StringUtils.cleanPath(url.getFile()));
	        				if(fs.exists() && fs.isFile()) {
	        					// Same ownership rule as the jar case: the ZipFile stays open
	        					// inside the returned ZipClassSource.
	        					ZipFile zf = new ZipFile(fs);
		                        if(zf.getEntry(ClassUtils.convertClassNameToResourcePath(name) + ".class") != null) {
		                        	return new ZipClassSource(url, zf, name);
		                        }
		                        try{zf.close();}catch(Exception ee){;}
	        				}
	        			}else if("par".equalsIgnoreCase(url.getProtocol())) {
	        				ParURLConnection pcon = (ParURLConnection)url.openConnection();
	        				JarFile parFile = pcon.getParFile();
	        				String respath = ClassUtils.convertClassNameToResourcePath(name) + ".class";
	        				
	        				if(url.getFile().endsWith("classes")) {
		                        if(parFile.getEntry("classes/" + respath) != null) {
		                        	return new ParURLResourceClassSource(url, new URL("par","", 0, url.getFile() + "/" + respath, new ParURLStreamHandler()), name);
		                        }
	        				}else if(url.getFile().endsWith("bin")) {
		                        if(parFile.getEntry("bin/" + ClassUtils.convertClassNameToResourcePath(name) + ".class") != null) {
		                        	return new ParURLResourceClassSource(url, new URL("par","", 0, url.getFile() + "/" + respath, new ParURLStreamHandler()), name);
		                        }
	        				}else if(url.getFile().endsWith("jar")) {
		                        // The stream is opened only to prove the entry exists and is
		                        // closed in finally; the returned source holds the URL, not the
		                        // stream.
		                        URL resUrl = new URL("par","", 0, url.getFile() + "!/" + respath, new ParURLStreamHandler());
		                        ParURLConnection resCon = (ParURLConnection)resUrl.openConnection();
		                        
		                        InputStream inStream = null;
		                        try {
		                            if ( (inStream = resCon.getInputStream()) != null ){
			                        	return new ParURLResourceClassSource(url, resUrl, name);
		                            }
		                        }catch(IOException ie){
		                        	;
		                        }finally {
		                        	if(inStream != null) try{inStream.close();}catch(Exception ee){;}
		                        }
	        				}
	        			}
	                    
					}catch(Exception e) {
						// A failure for one entry is logged and the search continues, so a broken
						// archive cannot hide classes in later entries.
						logger.error(e.getMessage(), e);
					}

		        }//for	        		        
			
		        // Null means no entry holds the class; callers must check for it.
		        return null;
			}
        }, acc);
        
        return clsSource;
	}
	
    /**
     * 지정된 class명과 리스트에 class 소소 정보를 찾는다. 
     * 
     * @param name class명
     * @param list class source list
     */
	public void findClassSources(String name, List<ClassSource> list) {
	    // Appends at most one element, the same first match findClassSource returns; the list is
	    // unchanged when nothing matches.
	    ClassSource clsSource = null;
	    if((clsSource = findClassSource(name)) != null) {
	    	list.add(clsSource);
    	}
	}
	
	/**
     * 지정된 resource명을 이용하여 한 개의 resource 경로를 반환한다.
     * 
     * @param url
     * @param name 
     * @return resource url
     */
	public URL findResource(final URL url, final String name) {
		// Runs without the stored context. Called from findResource(String), it nests inside that
		// method's privileged block; called directly, only this class's own domain limits it.
		URL resource = AccessController.doPrivileged(new PrivilegedAction<URL>(){
			public URL run() {
				
				if("file".equalsIgnoreCase(url.getProtocol())) {
        			try {
        				File dir = new File(StringUtils.cleanPath(url.getFile()));
        				if(dir.exists() && dir.isDirectory()) {
	                        File srcFile = new File(dir.getAbsolutePath() + File.separatorChar + name);
	                        if(srcFile.exists()) {	                        	
	                        	return new URL("file:" + srcFile.getAbsolutePath());
	                        }
	        			}
        			}catch(Exception e) {
        				// Errors are swallowed here and in each branch below, so any failure looks
        				// like "not found".
        				;
        			}
    			}else if("jar".equalsIgnoreCase(url.getProtocol())) {
    				try {
    					if("".equals(name) || "/".equals(name)) {
	                        return new URL("jar:file:" + url.getFile() + "!/");
	                        
    					}else{
	        				File fs = new File(StringUtils.cleanPath(url.getFile()));
	        				if(fs.exists() && fs.isFile()) {
	        					JarFile jf = new JarFile(fs);
	        					try {
	        					JarEntry je = null;
		                        if((je = jf.getJarEntry(name)) != null) {
		                        	// Built from the opened file's own name with platform
		                        	// separators turned into slashes. Example: /lib/a.jar with
		                        	// entry conf/x.xml gives jar:file:/lib/a.jar!/conf/x.xml.
		                        	String rsName = jf.getName().replace(File.separatorChar, '/');
		                        	rsName = rsName + "!" + "/" + je.getName();
		                        	return new URL("jar:file:" + rsName);
		                        }
	        					}finally {
	        						try{jf.close();}catch(Exception ee){;}
	        					}
	        				}
    					}
    				}catch(Exception e) {
        				;
        			}
    			}else if("zip".equalsIgnoreCase(url.getProtocol())) {
    				try {
                    	if("".equals(name) || "/".equals(name)) {
                            
                    		// Same root rule as the jar case, using the zip scheme.
                    		return new URL("zip:file:" + url.getFile() + "!/");
                            
    					}else{
        					File fs = new File(StringUtils.cleanPath(url.getFile()));
        					if(fs.exists() && fs.isFile()) {
	        					ZipFile zf = new ZipFile(fs);
	        					try {
	        					ZipEntry ze = null;
		                        if((ze = zf.getEntry(name)) != null) {
		                        	// Built the same way as the jar URL above, with the zip
		                        	// scheme.
		                        	String rsName = zf.getName().replace(File.separatorChar, '/');
		                        	rsName = rsName + "!" + "/" + ze.getName();
		                            
		                        	return new URL("zip:file:" + rsName);
		                        }
	        					}finally {
	        						try{zf.close();}catch(Exception ee){;}
	        					}
	        				}
                    	}
    				}catch(Exception e) {
        				;
        			}
    			}else if("par".equalsIgnoreCase(url.getProtocol())) {
    				try {
        				ParURLConnection pcon = (ParURLConnection)url.openConnection();
        				JarFile parFile = pcon.getParFile();
        				
        				if(url.getFile().endsWith("classes")) {
        					if("".equals(name) || "/".equals(name)) {
        						// For folder-style par entries, an empty or "/" name returns the
        						// classpath entry URL itself.
        						return url;
        					}else{
		                        if(parFile.getEntry("classes/" + name) != null) {
			                        return new URL("par","", 0, url.getFile() + "/" + name, new ParURLStreamHandler());
			                    }
        					}
        				}else if(url.getFile().endsWith("bin")) {
        					if("".equals(name) || "/".equals(name)) {
        						return url;
        					}else{
		                        if(parFile.getEntry("bin/" + name) != null) {
			                        return new URL("par","", 0, url.getFile() + "/" + name, new ParURLStreamHandler());
			                    }
        					}
        				}else if(url.getFile().endsWith("jar")) {
        					if("".equals(name) || "/".equals(name)) {
        						return new URL("par","", 0, url.getFile() + "!/", new ParURLStreamHandler());
        					}else{
        						// par 안의 jar resource는 stream을 열어 존재 여부를 확인한다.
		                        URL resUrl = new URL("par","", 0, url.getFile() + "!/" + name, new ParURLStreamHandler());
		                        ParURLConnection resCon = (ParURLConnection)resUrl.openConnection();
			                    InputStream inStream = null;
		                        try {
		                            if ( (inStream = resCon.getInputStream()) != null ){
		                            	return resUrl;
		                            }
		                        }catch(IOException ie){
		                        	;
		                        }finally {
		                        	if(inStream != null) try{inStream.close();}catch(Exception ee){;}
		                        }
        					}
        				}
    				}catch(Exception e) {
        				;
        			}
    			}else{
    				// An unsupported protocol is thrown to the caller. findResource(String) lets
    				// it propagate, while both enumerations catch it and skip that entry.
    				throw new IllegalStateException("unsupported url protocol. [" + url.getProtocol() + "]");
    			}
		                    			
				return null;
			}
		});
		
		// A match the security manager would refuse is returned as null, not thrown.
		return resource != null ? checkURL(resource) : null;
	}

    /**
     * 지정된 resource명을 이용하여 한 개의 resource 경로를 반환한다.
     * 
     * @param name resource명
     * @return resouce url
     */
	public URL findResource(final String name) {
		// Entries are tried in classpath order, so a resource in an earlier entry hides the same
		// name in later ones.
		URL resource = AccessController.doPrivileged(new PrivilegedAction<URL>(){
			public URL run() {

				URL url = null;
				
		        for (URL path : classpath){   
                    if((url = findResource(path, name)) != null) {
                    	return url;	
                    }
		        }
		                    			
				return null;
			}
		}, acc);
		
		return resource;
	}

	public Enumeration<URL> findApplicationResources(final String name) {
        
        // The snapshot is taken when this method is called; a later setLocalApplicationClasspaths
        // does not change an enumeration already returned.
        final URL[] sources = localAppclasspath.toArray(new URL[localAppclasspath.size()]);
		
        return new Enumeration<URL>() {
            
            // url holds a match found but not yet handed out; index is the next source to try.
            private URL url = null;
            int index = 0;
        
            // next does not advance while a match is pending, so repeated hasMoreElements calls
            // are harmless. Example: sources A, B, C matching at A and C: the first call finds A,
            // nextElement returns it, then the next call skips B and finds C.
            private boolean next() {
                if (url != null) {
                    return true;
                }
               	while (index+1 <= sources.length) {
                	try{
		   	            // Lookups run lazily during iteration and may open archives; an exception
		   	            // for an entry skips it.
		   	            url = findResource(sources[index++], name);
                	}catch(Exception e) {
                		;
                	}
                    if (url != null) {
                        return true;
                    }
               	}
               	return false;
            }
            
            public boolean hasMoreElements() {
                return next();
            }
    
            public URL nextElement() {
                if (!next()) {
                    throw new NoSuchElementException();
                }
				URL u = url;
                // Clearing the pending match lets the next call move on to the following source.
                url = null;
                return u;
            }
            
        };
	}

    /**
     * 지정된 resource명을 이용하여 classpath 하위 *.jar 에 해당하는 모든 resource의 위치을 반환 한다.
     * 
     * @param name resource명
     * @return resouce urls
     */
	public Enumeration<URL> findResources(String name) {
        // Works like findApplicationResources over a snapshot of the main classpath, yielding one
        // URL per matching entry in order. An entry listed twice yields twice. No outer privileged
        // block or stored context is used here; each per-entry lookup runs its own.
        final URL[] sources = classpath.toArray(new URL[classpath.size()]);
		
        return new Enumeration<URL>() {
            
            private URL url = null;
            int index = 0;
        
            private boolean next() {
                if (url != null) {
                    return true;
                }
               	while (index+1 <= sources.length) {
                	try{
		   	            url = findResource(sources[index++], name);
                	}catch(Exception e) {
                		;
                	}
                    if (url != null) {
                        return true;
                    }
               	}
               	return false;
            }
            
            public boolean hasMoreElements() {
                return next();
            }
    
            public URL nextElement() {
                if (!next()) {
                    throw new NoSuchElementException();
                }
				URL u = url;
                url = null;
                return u;
            }
            
        };
	}

	/**
	 * 현재 사용중인 resource url 정보를 반환 한다.
	 * 
	 * @return url
	 */
	public URL[] getURLs() {
		// A snapshot; later classpath changes do not affect the returned array.
		return classpath.toArray(new URL[classpath.size()]);
	}	
}
