/*
 * Process-wide registry of service-operation names that the transaction class adapter fills in
 * IDE-debug mode and that callers query by name; entries are only ever added, never removed.
 */
package bxm.instance.loader.classloading.instrument;

import java.util.concurrent.ConcurrentHashMap;

public class TransactionalServiceOperationInfoMap {
	
	private static ConcurrentHashMap<String,Boolean> methodMap = new ConcurrentHashMap<String,Boolean>();
	
	public static boolean isTransactionalServiceOperation( String serviceOperationName ) {
		
		Boolean isTransactionalServiceOperation = methodMap.get( serviceOperationName );
		
		// A name that was never added gives null here and so returns false.
		if( isTransactionalServiceOperation != null && isTransactionalServiceOperation.booleanValue() == true ) {
			return true;
		}
		
		return false;
	}

	public static void addTransactionalServiceOperation(String serviceOperationName) {
		
		methodMap.put( serviceOperationName, new Boolean( true ) );
		
	}

}
