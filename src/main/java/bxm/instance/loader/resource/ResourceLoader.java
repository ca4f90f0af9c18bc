package bxm.instance.loader.resource;

import bxm.instance.loader.support.MetadataReaderCache;

import java.io.IOException;

/**
 * Resolves location strings to Resource handles and also serves as a MetadataReaderCache.
 */
public interface ResourceLoader extends MetadataReaderCache {
    /** Pseudo URL prefix for loading from the class path: "classpath:". */
    String CLASSPATH_URL_PREFIX = "classpath:";
    /** URL prefix for loading from the file system */
    String FILE_URL_PREFIX = "file:";
    /**
     * URL protocol for a file in the file system: "file".
     */
    String URL_PROTOCOL_FILE = "file";

    /**
     * URL protocol for an entry from a jar file: "jar".
     */
    String URL_PROTOCOL_JAR = "jar";

    /**
     * URL protocol for an entry from a zip file: "zip".
     */
    String URL_PROTOCOL_ZIP = "zip";

    /**
     * URL protocol for an entry from a WebSphere jar file: "wsjar".
     */
    String URL_PROTOCOL_WSJAR = "wsjar";

    /**
     * URL protocol for a code source: "code-source".
     */
    String URL_PROTOCOL_CODE_SOURCE = "code-source";


    /**
     * Separator between JAR URL and file path within the JAR.
     */
    String JAR_URL_SEPARATOR = "!/";
    
    /** Pseudo URL prefix for loading from the class path: "classpath*:". */
    String CLASSPATH_ALL_URL_PREFIX = "classpath*:";    
    
    /**
     * Return a Resource handle for the specified resource location.
     * <p>The handle should always be a reusable resource descriptor, allowing for multiple {@link Resource#getInputStream()} calls.
     * <p><ul>
     * <li>Must support fully qualified URLs, e.g. "file:C:/test.dat".
     * <li>Must support classpath pseudo-URLs, e.g. "classpath:test.dat".
     * <li>Should support relative file paths, e.g. "WEB-INF/test.dat". (This will be implementation-specific, typically provided by an ApplicationContext implementation.)
     * </ul>
     * <p>Note that a Resource handle does not imply an existing resource; you need to invoke {@link Resource#exists} to check for existence.
     * @param location location the resource location
     * @return a corresponding Resource handle 
     */
    Resource getResource( String location );

    /**
     * Unlike getResource, a pattern may resolve to several resources, so an array is returned.
     */
    Resource[] getResources( String locationPattern ) throws IOException;
    Resource[] getLocalResources( String locationPattern ) throws IOException;

}
