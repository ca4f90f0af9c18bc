/*
 * Rewrites a class through ASM so that listed methods get a transaction interceptor. visit records
 * whether the class is an interface and its internal name. visitMethod looks each method up by
 * name and descriptor in the shared map. In IDE-debug mode it only registers the method in
 * TransactionalServiceOperationInfoMap; otherwise it merges the class-wide rollback rules into a
 * copy of the method's attributes and chains a TransactionalOperationInterceptorMethodAdapter.
 * Every method is still forwarded downstream, so unlisted ones are copied unchanged.
 */
package bxm.instance.loader.classloading.instrument;

import bxm.common.util.StringUtils;
import bxm.container.ApplicationContainerLoader;
import bxm.instance.loader.support.TargetMethodDefinition;
import bxm.transaction.Propagation;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.objectweb.asm.ClassAdapter;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransactionalServiceOperationInterceptorClassAdapter extends ClassAdapter {
	
	private Logger logger = LoggerFactory.getLogger( TransactionalServiceOperationInterceptorClassAdapter.class );
	
	private boolean isInterface;
	
	private boolean standAlone;
	
	public boolean isStandAlone() {
		return standAlone;
	}

	private Map<TargetMethodDefinition,Map<String,Object>> instrumentableMethods = new HashMap<TargetMethodDefinition,Map<String,Object>>(); // 이 클래스에서 적용가능한 메소드.
	private Set<Class<? extends Throwable>> rollbackFors = new CopyOnWriteArraySet<Class<? extends Throwable>>(); // 롤백조건 예외들.
	private Set<Class<? extends Throwable>> noRollbackFors = new CopyOnWriteArraySet<Class<? extends Throwable>>(); // 롤백비조건 예외들.
	
	private String className;
	
	
	public TransactionalServiceOperationInterceptorClassAdapter(ClassVisitor cv, Map<TargetMethodDefinition,Map<String,Object>> instrumentableMethods, Set<Class<? extends Throwable>> rollbackFors, Set<Class<? extends Throwable>> noRollbackFors, boolean standAlone) {
		super(cv);
		
		// The caller's map and sets are kept by reference and replace the defaults above; the sets
		// may be null, which visitMethod allows.
		this.instrumentableMethods = instrumentableMethods;
		this.rollbackFors = rollbackFors;
		this.noRollbackFors = noRollbackFors;
		this.standAlone = standAlone;
	}
	
	@Override
	public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
		super.visit(version, access, name, signature, superName, interfaces);
		
		// ASM calls visit before any visitMethod, so both fields are set before they are read;
		// methods of an interface are never wrapped.
		this.isInterface = (access & Opcodes.ACC_INTERFACE)!=0;
		
		this.className = name;
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {

		// Fetched first so the method is always emitted downstream; when this visitor is null,
		// nothing is wrapped.
		MethodVisitor methodVisitor = cv.visitMethod(access, name, desc, signature, exceptions);
		
		TargetMethodDefinition md = new TargetMethodDefinition( name, desc );
		
		// Only "true", in any letter case, enables this mode; an unset property leaves normal
		// instrumentation on.
		boolean enableSupportIdeDebug = Boolean.valueOf( System.getProperty( "bxm.enable.support.ide.debug", "false" ) );
		
		if( isInterface == false && ( methodVisitor != null ) && instrumentableMethods.containsKey( md ) ) {
			
			if( enableSupportIdeDebug == true ) {
				
				// For example, class bxm/app/OrderSvc and method save give
				// "bxm.app.OrderSvc.save".
				String serviceOperation = className.replace( "/", "." );
				serviceOperation = serviceOperation + "." + name;
				
				TransactionalServiceOperationInfoMap.addTransactionalServiceOperation( serviceOperation );
				
				logger.debug( "bxm.enable.support.ide.debug : [{}]; method {} is added TransactionServiceOperationMap in place of transaction management instrumentation.", enableSupportIdeDebug, serviceOperation );
				
			} else {
				
				
				String tmDataSourceName = instrumentableMethods.get(md).get( "tmDataSource" )!= null ? instrumentableMethods.get(md).get( "tmDataSource" ).toString() : "";
				boolean useForcedDatasourceTm = Boolean.valueOf( System.getProperty( ApplicationContainerLoader.USE_FORCED_DATASOURCETM ) );
				boolean batchContainer = Boolean.valueOf( System.getProperty( ApplicationContainerLoader.CONTAINER_FOR_BATCH ) );
				String envTmDatasourceName = System.getProperty( "bxm.system.tm.datasource" );
				
				// Outside a batch container, the bxm.system.tm.datasource property fills in only
				// when the method names no data source of its own.
				if( batchContainer == false && StringUtils.hasLength( envTmDatasourceName ) && !StringUtils.hasLength( tmDataSourceName ) ) {
					tmDataSourceName = envTmDatasourceName;
				}
				
				// In a batch container, a method with no data source and a propagation other than
				// REQUIRED turns useForcedDatasourceTm on.
				if( ( batchContainer ) && ( ! StringUtils.hasText( tmDataSourceName ) ) && (instrumentableMethods.get(md).get( "propagation" ) != null) ) {
					Propagation propagation = (Propagation)instrumentableMethods.get(md).get( "propagation" );
					if( Propagation.REQUIRED != propagation ) {
						useForcedDatasourceTm = true;
					}
				}
				
				// Non-batch methods are always wrapped. A batch method with REQUIRED propagation,
				// no data source and the forced-TM property off is left untouched.
				if( !batchContainer || ( batchContainer && ( StringUtils.hasText( tmDataSourceName ) || useForcedDatasourceTm ) ) ) {
			
					Map<String,Object> attributes = instrumentableMethods.get( md );
				
					// A copy, so the merges below never change the map held in
					// instrumentableMethods.
					Map<String,Object> attributesToUse = new HashMap<String,Object>(); 
					
					attributesToUse.putAll( attributes );
					
					if( ( rollbackFors != null ) && ( rollbackFors.size() > 0 ) ) {
						List<Class<? extends Throwable>> applyTo = new LinkedList<Class<? extends Throwable>>();
						
						List<Class<? extends Throwable>> tranValue = (List<Class<? extends Throwable>>)attributesToUse.get( "rollbackFor" );
						
						if( tranValue != null ) {
							applyTo.addAll( tranValue );
						}
					
						// The method's own rollbackFor classes come first, then the class-wide
						// ones, and duplicates are kept: [IOException] plus {SQLException} gives
						// [IOException, SQLException].
						for( Class<? extends Throwable> rollbackFor : rollbackFors ) {
							applyTo.add( rollbackFor );
						}
					
						attributesToUse.put( "rollbackFor", applyTo );
					}
					
					
					// The same merge for noRollbackFor; a null or empty set leaves the method's
					// own list as it was.
					if( ( noRollbackFors != null ) && ( noRollbackFors.size() > 0 ) ) {
						List<Class<? extends Throwable>> applyTo = new LinkedList<Class<? extends Throwable>>();
						
						List<Class<? extends Throwable>> tranValue = (List<Class<? extends Throwable>>)attributesToUse.get( "noRollbackFor" );
						
						if( tranValue != null ) {
							applyTo.addAll( tranValue );
						}
						
						for( Class<? extends Throwable> norollback : noRollbackFors ) {
							applyTo.add( norollback );
						}
					
						attributesToUse.put( "noRollbackFor", applyTo );
					}
					
					// Also carries a name taken from the system property into the attributes.
					if( StringUtils.hasLength( tmDataSourceName ) ) {
						attributesToUse.put( "tmDataSource", tmDataSourceName );
					}
					
					methodVisitor = new TransactionalOperationInterceptorMethodAdapter( access, name, desc, methodVisitor, attributesToUse, exceptions, tmDataSourceName, useForcedDatasourceTm );
				}
				
			}
		}
		
		return methodVisitor;
	}
	
	
}
