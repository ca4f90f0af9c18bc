package bxm.instance.loader.classloader.internal;

import bxm.instance.loader.resource.ClassSource;

import java.net.URL;
import java.util.Enumeration;
import java.util.List;

/**
 * Finds classes and resources over a changeable list of classpath URLs, plus a separate
 * application-local URL list.
 */
public abstract interface ApplicationClassFinder {
	
	/**
	 * classpath에 파일 patch를 추가 한다.
	 * 
	 * @param urls
	 */
	public void addClassPath(URL[] urls);
	
	/**
	 * classpath에 파일 patch를 삭제 한다.
	 * 
	 * @param urls
	 */
	public void removeClassPath(URL[] urls);
	
	/**
	 * 초기 선언된 classpath 파일 patch를 반환 한다.
	 * 
	 * @return
	 */
	public URL[] getInitialUrls();

	/**
	 * 현재 사용하고 있는 classpath 정보를 String 형태로 반환 한다.
	 * 
	 * @return
	 */
	public String getClassPath();
	
	/**
	 * 지정된 class명을 이용하여 class source를 찾는다.
	 * 
	 * @param name class명
	 * @return class별 source명
	 */
	public ClassSource findClassSource(String name);
	
	/**
	 * Reports only whether a class file for the name exists, without creating a ClassSource.
	 */
	public boolean existClassSource(String name);
	
	/**
	 * 지정된 class명과 클래스소스 리스트에 대해 class source를 찾는다. 
	 * @param name
	 * @param list
	 */
	public void findClassSources(String name, List<ClassSource> list);

	/**
	 * 지정된 resource명을 이용하여 classpath 하위 *.jar 에 해당 resource의 위치를 찾는다.
	 * 
	 * @param name resource명
	 * @return resouce url
	 */
	public URL findResource(final String name);

	/**
	 * 지정된 url, resource명을 이용하여 한 개의 resource 경로를 반환한다.
	 * 
	 * @param url
	 * @param name 
	 * @return resource url
	 */
	public URL findResource(final URL url, final String name);

	/**
	 * 지정된 resource명을 이용하여 classpath 하위 *.jar 에 해당하는 모든 resource의 위치을 반환 한다.
	 * 
	 * @param name resource명
	 * @return resouce urls
	 */
	public Enumeration<URL> findResources(String name);
	
	/**
	 * 현재 application로컬에서 사용하는 resource 위치를 반환 한다.
	 * @param name
	 * @return
	 */
	public Enumeration<URL> findApplicationResources(String name);

	
	/**
	 * 현재 사용중인 resource url 정보를 반환 한다.
	 * 
	 * @return url
	 */
	public URL[] getURLs();
	
	
	/**
	 * Replaces, rather than extends, the application-local classpath that findApplicationResources
	 * searches.
	 */
	public void setLocalApplicationClasspaths(List<URL> localAppClasspath);
	
	/**
	 * Returns the list set by setLocalApplicationClasspaths.
	 */
	public URL[] getLocalApplicationClasspaths();
	
}
