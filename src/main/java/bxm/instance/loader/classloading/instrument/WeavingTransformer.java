/*
 * Applies its ClassFileTransformers for one fixed class loader in the order they were added, each
 * one receiving the bytes produced by the one before.
 */
package bxm.instance.loader.classloading.instrument;

import bxm.common.util.Assert;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;
import java.util.LinkedList;
import java.util.List;

public class WeavingTransformer {
	private final ClassLoader classLoader;
	private final List<ClassFileTransformer> transformers = new LinkedList<ClassFileTransformer>();
	
	public WeavingTransformer( ClassLoader classLoader ) {
		Assert.notNull( classLoader, "ClassLoader can not be null." );
        this.classLoader = classLoader;
    }
	
	public void addTransformer( ClassFileTransformer transformer ) {
        Assert.notNull( transformer, "transformer can not be null" );
        this.transformers.add( transformer );
    }
	
	/**
	 * Converts a dotted name to internal form, e.g. "a.b.C" to "a/b/C", and passes no protection
	 * domain.
	 */
	public byte[] transformIfNecessary( String className, byte[] bytes ) {
        String internalName = className.replace( '.', '/' );
        return this.transformIfNecessary( className, internalName, bytes, null );
    }
	
	public byte[] transformIfNecessary( String className, String internalName, byte[] bytes, ProtectionDomain protectionDomain ) {
        byte[] result = bytes;
        for ( ClassFileTransformer ctf : this.transformers ) {
        	try {
        		// classBeingRedefined is always passed as null. A null return means no change, so
        		// the previous bytes carry on to the next transformer.
        		byte[] transformed = ctf.transform( classLoader, internalName, null, protectionDomain, result );
        		if( transformed != null ) {
        			result = transformed;
        		}
        	} catch( IllegalClassFormatException ce ) {
        		// The checked format error is rethrown unchecked and stops the chain, so later
        		// transformers don't run.
        		throw new IllegalStateException( "class file transformation failed.", ce );
        	}
        }
        return result;
	}
}
