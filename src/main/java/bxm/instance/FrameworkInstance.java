package bxm.instance;

import bxm.Configurable;
import bxm.Initializable;
import bxm.InterceptorDefinition;
import bxm.SystemPostProcessor;
import bxm.SystemPreProcessor;
import bxm.app.Application;
import bxm.app.DeployedApplication;
import bxm.app.GetBeanTask;
import bxm.app.LightweightApplicationContext;
import bxm.app.config.ApplicationConfigurationException;
import bxm.app.config.ApplicationConfigurationManager;
import bxm.common.event.scheduling.CronTrigger;
import bxm.common.event.scheduling.PeriodicTrigger;
import bxm.common.event.scheduling.ScheduledTaskRegistrar;
import bxm.common.instance.config.ApplicationType;
import bxm.common.instance.config.BxmApplication;
import bxm.common.util.ClassUtils;
import bxm.common.util.CollectionUtils;
import bxm.common.util.DefaultResourceErrorHandler;
import bxm.common.util.ResourceUtils;
import bxm.common.util.StringUtils;
import bxm.common.util.SystemPropertyUtils;
import bxm.common.util.SystemUtils;
import bxm.common.util.concurrent.NamedExecutors;
import bxm.common.util.task.SimpleSyncTaskExecutor;
import bxm.common.util.task.TaskExecutor;
import bxm.container.ApplicationContainerLoader;
import bxm.container.JobRunner;
import bxm.container.OperationTimeoutManager;
import bxm.container.RemoteServiceConnectedJmsExecutor;
import bxm.container.VersionInfo;
import bxm.container.task.AsyncTaskExecutorFactory;
import bxm.deferred.DeferredContext;
import bxm.inf.jms.MessageService;
import bxm.instance.batch.BatchContext;
import bxm.instance.bb.BlackboxContext;
import bxm.instance.config.ApplicationLoadingMode;
import bxm.instance.context.InstanceContext;
import bxm.instance.context.control.CachedControlParameters;
import bxm.instance.context.control.ControlParameters;
import bxm.instance.context.control.EnableDomainCachedControlParameters;
import bxm.instance.das.DataAccessContext;
import bxm.instance.event.InstanceEvent;
import bxm.instance.event.InstanceListener;
import bxm.instance.loader.ApplicationLoader;
import bxm.instance.loader.BeanCandidateScannerSupport;
import bxm.instance.loader.classloader.ApplicationStage;
import bxm.instance.loader.classloader.context.ApplicationClassLoader;
import bxm.instance.loader.classloader.context.ApplicationClassLoaderManager;
import bxm.instance.loader.classloader.context.ClassLoaderElementsForCreation;
import bxm.instance.loader.classloader.event.ApplicationClassLoaderListener;
import bxm.instance.loader.classloader.internal.AbstractApplicationClassLoader;
import bxm.instance.loader.classloader.internal.ApplicationClassFinder;
import bxm.instance.loader.classloader.internal.DefaultApplicationClassFinder;
import bxm.instance.loader.classloader.ref.ClassLoaderRef;
import bxm.instance.loader.classloading.instrument.ClassResourceReader;
import bxm.instance.loader.resource.AntPathMatcher;
import bxm.instance.loader.resource.PathMatcher;
import bxm.instance.loader.resource.Resource;
import bxm.instance.loader.resource.ResourceLoader;
import bxm.instance.loader.resource.URLResource;
import bxm.instance.loader.support.MetadataReader;
import bxm.instance.management.ApplicationInfo;
import bxm.instance.management.InstanceManagement;
import bxm.instance.management.deployment.ApplicationDeploySessionListener;
import bxm.instance.management.deployment.DeploySession;
import bxm.instance.message.DataBaseMessageSource;
import bxm.instance.message.MessageSource;
import bxm.instance.message.SystemMessageResolver;
import bxm.instance.support.BasePackageFilter;
import bxm.instance.support.DeployedApplicationModel;
import bxm.instance.support.ParURLStreamHandler;
import bxm.request.ChunkedResponseHandler;
import bxm.request.ContextHeader;
import bxm.request.support.IOmmFieldType;
import bxm.request.support.IOmmTypeClassVisitor;
import bxm.request.support.ServiceIOmmFieldProperties;
import bxm.transaction.TransactionManagerFactory;
import bxm.transaction.jms.JmsConnector;
import bxm.transaction.support.TransactionSynchronization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.zip.ZipEntry;

import javax.servlet.ServletContext;
import javax.sql.DataSource;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.apache.commons.dbcp.BasicDataSource;
import org.objectweb.asm.ClassReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * FrameworkInstance는 BX Framework를 구동하기 위한 모든 자원들의 정보를 가지고 있는 구성 객체의 단위이다.
 * <pre>
 * 
 * 각 어플리케이션 서버 진영을 통해 개발된 BX Framework 기반의 애플리케이션은 FrameworkInstance 하나단위로 구동되어진다. 
 * 어플리케이션의 모든 자원은 FrameworkInstance와 그것이 생성하는 {@link LightweightApplicationContext}를 통해서 접근이 가능하다.
 * </pre> 
 */
public class FrameworkInstance implements Initializable, Runnable {

	/**
	 * Instance logger. Many failures in the deploy paths are logged here and not rethrown, so the
	 * log is the main record of a preparation or instantiation that did not complete.
	 */
	private Logger	logger						= LoggerFactory.getLogger(FrameworkInstance.class);
	/** FrameworkInstance id */
	private String	uuid;

	/** FrameworkInstance name */
	private String	name;

	/** FrameworkInstance description */
	private String	description;

	/** FrameworkInstance의 도메인 아이디 */
	private String	domainId;

	/** FrameworkInstance 내부에 애플리케이션의 배포를 담당하는 객체. */
	private ApplicationLoader	applicationLoader;

	/** FrameworkInstance에서 어플리케이션을 주기적으로 scan하는 스케즐러. hot 배포방식에서 일정 주기마다 애플리케이션을 scan 한다. */
	private ScheduledTaskRegistrar	scheduledApplicationLoader;

	/** FrameworkInstance가 배치처리를 위해 제공하는 batch context. */
	private BatchContext		batchContext;

	/** FrameworkInstance의 bean candidate scanning을 위해서 제공되는 lifecycle listener외의 options를 적용하기 위해 선언된 객체 */
	private BeanCandidateScannerSupport	scannerSupport;

	/** FrameworkInstance의 복수적인 어플리케이션이 공통적으로 사용하는 전역 객체 및 환경설정값을 갖는 context구성 객체 */
	private InstanceContext		instanceContext;

	/** FrameworkInstance의 공통적으로 사용하는 database controller 객체 */
	private DataSource			datasource;

	/** FrameworkInstance가 사용하는 jms connector객체 */
	private JmsConnector		jmsConnector;

	/** FrameworkInstance의 jms connector객체를 이용하는 executor 객체 */
	private	RemoteServiceConnectedJmsExecutor<ContextHeader>	jmsExecutor;

	/** FrameworkInstance의 jms message를 처리하기 위한 객체 */
	private	MessageService	messageService;
	
	/** FrameworkInstance의 관리용 service 객체 */
	private InstanceManagement	instanceManager;

	/** FrameworkInstance에서 이용되는 das 배치 설정 context */
	private DataAccessContext	dataAccessContext;

	/** FrameworkInstance에서 exception message를 처리하기 위한 MessageSource 객체. */
	private	MessageSource		messageSource;

	/** FrameorkInstance내의 deferred init을 지원하기 위한 context */
	private	DeferredContext		deferredContext;
	
	/** FrameworkInstance의 blackbox recording context */
	private	BlackboxContext		blackboxContext;

	/** FrameworkInstance내의 Http Chunked 연동을 다루는 Handler. http chunked연동방식이 설정된 경우에만 사용된다. */
	private	ChunkedResponseHandler	chunkedResponseHandler;

	/** 설정된 시스템 header 클래스의 필드 속성 */
	private Map<String, IOmmFieldType>	headerProperties	= new LinkedHashMap<String, IOmmFieldType>();

	/** FrameworkInstance 의 lifecycle listener */
	private	List<InterceptorDefinition>		instanceLifecycleListenes	= new LinkedList<InterceptorDefinition>();
	
	/** FrameworkInstance 의 transaction synchronization 목록 */
	private	List<TransactionSynchronization> transactionSynchronizations = new ArrayList<TransactionSynchronization>();
	/** FrameworkInstance 의 system pre processor 목록 */
	private	List<SystemPreProcessor>		preProcessors = new ArrayList<SystemPreProcessor>();
	/** FrameworkInstance 의 system post processor 목록 */
	private	List<SystemPostProcessor>		postProcessors = new ArrayList<SystemPostProcessor>();
	
	/** FrameworkInstance 에서 deploy 된 Application List */
	private Map<String, DeployedApplication>	deployedApplications	= Collections.synchronizedMap( new HashMap<String, DeployedApplication>() );

	/** FrameworkInstance 에서 undeploy 된 Application List */
	private Map<String, DeployedApplication>	undeployedApplications	= Collections.synchronizedMap( new HashMap<String, DeployedApplication>() );

	/** FrameworkInstance 에서 predeploy 된 Application List */
	private Map<String, DeployedApplication>	validatingApplications	= Collections.synchronizedMap( new HashMap<String, DeployedApplication>() );
	
	/** FrameworkInstance 에서 application refresh 연산중 referenceApplication 에대한 유지용 list */
	private Set<DeployedApplication>			referenceKeeper			= Collections.synchronizedSet( new HashSet<DeployedApplication>() );

	/** Par Application의 마지막 수정시각 정보 */
	private Map<URL, Long>	jarModTimes	= Collections.synchronizedMap( new HashMap<URL, Long>() );

	/** Directory Application의 마지막 수정시각 정보 */
	private Map<URL, Long>	dirModTimes	= Collections.synchronizedMap( new HashMap<URL, Long>() );

	/** Directory Application의 command 파일 마지막 수정시각 정보 */
	private Map<URL, Long>	commandModTimes	= Collections.synchronizedMap( new HashMap<URL, Long>() );

	/** FrameworkInstance가 기동되면서 설정된 application-home 디렉토리 파일 객체 */
	private File					appHome;

	/** FrameworkInstance의 application들이 배포되는 배포경로 */
	private File					deployHome;

	/** FramweworkInstance의 생성시간 */
	private long			createdTime				= -1;

	/** FramweworkInstance의 파기시간 */
	private long			destroyedTime			= -1;

	/** FrameworkInstance의 application들의 classloading을 관리하는 manager */
	private	final ApplicationClassLoaderManager		classLoaderManager;

	/** FrameworkInstance 내부에 instance management service 객체가 생성되었는지의 여부 */
	private	volatile boolean	managed					= false;

	/** 현재 FrameworkInstance 의 standalone 구동 방식 */
	private boolean			standalone				= false;

	/** FrameworkInstance 의 batch container 구동 방식 */
	private boolean			batch					= false;

	/** FrameworkInstance 가 web 기반 하에서 구동되는 경우의 servlet context */
	private	ServletContext	servletContext;
	
	/** application 준비시 singleton 인스턴스 생성에 사용되는 lock */
	private Object								singletonLock			= new Object();
	
	/** FrameworkInstance 의 initialize worker pool size. */
	private int	initWorkerPoolSize 		= 30;

	/** FrameworkInstance 의 maximum worker pool size. */
	private int	maxWorkerPoolSize 		= 50;

	/** FrameworkInstance 의 worker wait timeout . */
	private long workerWaitTimeout 		= 5 * 1000;

	/** FrameworkInstance 의 전용의 logging disk 경로 */
	private	String	exclusiveLoggingHome;
	
	/** FrameworkInstance 의 node 이름 */
	private	String	nodeName;

	/** FrameworkInstance 의 container 이름 */
	private	String	containerName;
	
	/** FrameworkInstance 의 context 이름 */
	private	String	contextName;
	
	/** FrameworkInstance 의 system mode */
	private	String	systemMode;
	
	/** FrameworkInstance jndi datasoruce cache */
	private	JndiDataSourceCache	jndiDatasources	= new JndiDataSourceCache();
	
	/** FrameworkInstance의 application들의 버퍼크기 */
	private	static final int	BUFFER_SIZE	= 16384;

	/** application 리소스 파일별 마지막 수정시각 cache */
	private Map<String, Long>	applicationResourceLastModified	= new HashMap<String, Long>();
	
	/** 최초 기동시 애플리케이션 배포 유무 */
	private	boolean				initDeployed = false;
	
	/** Defered 전략의 락 */
	private Object              deferredInitLock = new Object();
	/** Defered 전략에서 사용할 Task Pool */
	private LinkedList<GetBeanTask> deferredTasks = new LinkedList<GetBeanTask>();

	/**
	 * 현재 FramweworkInstance를 위한 새로운 객체를 생성한다.
	 * @param name FrameworkInstance 의 식별 이름
	 */
	public FrameworkInstance(String name) {
		// The name is kept as given, and a fresh GUID becomes the uuid that is passed as the
		// instance id to the deployed, predeployed, undeployed and throwawayed callbacks of
		// applications.
		this.name						= name;
		this.uuid						= SystemUtils.generateGUID();

		// One class loader manager per instance, created before any configuration is known. Its
		// cache sizes and delegate are set from the application loader in initialize(), so
		// initialize() has to run before the first deploy uses the manager.
		this.classLoaderManager			= ApplicationClassLoaderManager.newInstance();
		// The creation stamp is set here. destroyedTime stays at -1 until destroy() stamps it, so
		// -1 from getDestroyedTime() means the instance has not been destroyed.
		this.createdTime				= System.currentTimeMillis();
		if ( logger.isInfoEnabled() ) {
			logger.info("[{}/{}] current framework instance [{}] is created", new Object[] {getUUID(), getName(), this});
		}
	}

	/**
	 * servlet container에서 기동시에 전달해 주는 servlet context 정보를 setting 한다.
	 * @param sc servletContext
	 */
	public void	setServletContext(ServletContext sc) {
		// The servlet context is captured by prepareApplications when a deploy batch starts and
		// handed to each application's prepare(), so it must be set before the first deploy to
		// reach the applications.
		this.servletContext				= sc;
	}
	/**
	 * FrameworkInstance를 기동한다.  
	 * @return 초기화 결과
	 * 
	 * @see bxm.Initializable#initialize()
	 */
	@SuppressWarnings("unchecked")
	public boolean initialize() {
		// The version banner is logged before any check, so it appears even when initialization
		// then returns false.
		printVersion();
		
		// Registers the current message source with the global resolver. If setMessageSource was
		// not called before initialize(), null is registered.
		SystemMessageResolver.setMessageSource(this.getMessageSource());
		// setApplicationLoader must have been called before initialize(), since the loader is
		// dereferenced here without a check; its per-application metadata cache sizes and class
		// loader delegate are copied into the manager.
		this.classLoaderManager.setInstrumentableMetadataCachesize(this.applicationLoader.getInstrumentableMetadataCachesizePerApplication());
		this.classLoaderManager.setClassTransformerMetadataCachesize(this.applicationLoader.getClassTransformerMetadataCachesizePerApplication());
		this.classLoaderManager.setClassloaderDelegate(this.applicationLoader.getClassLoaderDelegate());

		// With nouseSnapshot the class loaders read straight from the application's own location
		// instead of a copy (see createLoaderTagetForApplication), which also changes whether the
		// deploy home is created below.
		this.classLoaderManager.setNouseSnapshot(this.applicationLoader.isNouseSnapshot());
		
		// When the CONTAINER_FOR_BATCH system property is "true", the application home is not
		// checked and the shared resources are not warmed up; appHome then stays null and batch is
		// set, which makes autoDeployApplicationCandidates return at once and skips the target
		// expansion further down.
		if ( !Boolean.valueOf( System.getProperty( ApplicationContainerLoader.CONTAINER_FOR_BATCH ) ) ) {
			this.appHome					= new File(this.applicationLoader.getApplicationHome());
			// A missing application home, or one that is a plain file, makes initialize() return
			// false before anything else is touched.
			if ( !(this.appHome.exists() && this.appHome.isDirectory()) ) {
				this.logger.error("configured application-home dir [{}] is not exist.", this.applicationLoader.getApplicationHome());
				return false;
			}

			// 공통 자원들을 미리 초기화한다.
            AsyncTaskExecutorFactory.getAsyncTaskExecutor();
            // The platform JTA manager is looked up only to initialize it early; any exception
            // from the lookup is discarded, so startup continues without one.
            try {
                TransactionManagerFactory.getPlatformJtaTransactionManager();
            } catch (Exception e1) {
            }
            OperationTimeoutManager.getOperationTimeOutManager();
		}
		else {
			this.batch						= true;
		}

		// Only the configured deploy-home string is checked for text here; the directory itself
		// may not exist yet and is created next.
		if ( !StringUtils.hasText( this.applicationLoader.getDeployedHome() ) ) {
			this.logger.error("configured deploy-home dir [{}] is not exist.", this.applicationLoader.getDeployedHome());
			return false;
		}

		// The deploy home is created when missing, except with nouseSnapshot, where no snapshot
		// folders are written into it.
		this.deployHome	= new File(this.applicationLoader.getDeployedHome());
		if ( !this.deployHome.exists() && !this.applicationLoader.isNouseSnapshot() ) {
			this.deployHome.mkdirs();
		}
		this.deployHome.deleteOnExit();

		// The "_extracted_" folder under the application home is emptied of entries not ending in
		// ".svn" and then removed itself; the scans below skip a directory of that name.
		File	extractedHome	= new File(this.applicationLoader.getApplicationHome() + File.separator + "_extracted_");
		File[]	entries	= null;
		if ( extractedHome.exists() && extractedHome.isDirectory() ) {
			entries	= extractedHome.listFiles();
			for ( File entry : entries ) {
				if ( !entry.getName().endsWith(".svn") ) {
					ResourceUtils.deleteFile(entry);
				}
			}
		}
		ResourceUtils.deleteFile(extractedHome);

		// Snapshot folders left in the deploy home by an earlier run are deleted, keeping ".svn"
		// entries; every later deploy writes a fresh, uniquely named folder here.
		entries	= this.deployHome.listFiles();
		if ( entries != null ) {
			for ( File entry : entries ) {
				if ( !entry.getName().endsWith(".svn") ) {
					ResourceUtils.deleteFile(entry);
				}
			}
		}

		// The header class is read as bytes through the context class loader and walked with ASM
		// instead of being loaded, and any failure in this block makes initialize() return false.
		try {
			String	headerClassName	= this.instanceContext.getRequestType().getHeaderClassName();
			URL	resourceUrl	= Thread.currentThread().getContextClassLoader().getResource( ClassUtils.convertClassNameToResourcePath( headerClassName ) + ".class" );
			if ( resourceUrl == null ) {
				this.logger.error("header class resource can not be loaded.");
				return false;
			}
			URLResource	resource	= new URLResource(resourceUrl);
			byte[] classbytes = ClassResourceReader.readClassResource( resource.getInputStream() );
			
			// A class file begins with an 8-byte header (magic number and version), so anything
			// shorter is rejected before ASM is asked to parse it.
			if ( classbytes.length < 8 ) {
				throw new IOException("insufficient class bytes length.");
			}
			ClassReader		clsReader	= new ClassReader(classbytes);
			ServiceIOmmFieldProperties iommFieldProperties = new ServiceIOmmFieldProperties();
			// SKIP_DEBUG leaves out debug attributes; the visitor only fills iommFieldProperties
			// with the field descriptors of the visited class.
			clsReader.accept( new IOmmTypeClassVisitor(null, iommFieldProperties, null), ClassReader.SKIP_DEBUG );

			// Replaces the empty default map with the header's field descriptors, which
			// getHeaderFieldProperties() then exposes.
			this.headerProperties	= iommFieldProperties.getFieldDescriptors( headerClassName );
		}
		catch ( Exception e ) {
			this.logger.error("can not load configured system header class [{}].", new Object[] {this.instanceContext.getRequestType().getHeaderClassName(), e});
			return false;
		}

		// When a target set is configured, it is widened with the names of the applications the
		// targets reference, directly or through other references. Example: targets {A}, A
		// references "B,C" and B references "D" in the home, so B, C and D are added, giving
		// {A,B,C,D}; the names are added to the set returned by getTargetApplications.
		Set<String> targetApplications = this.applicationLoader.getTargetApplications();
		if (targetApplications != null && targetApplications.size() > 0 && this.appHome != null ) {
			// Passing appHome itself as the excluded location excludes none of its children, so
			// every application in the home becomes a candidate.
			Map<BxmApplication, File> candidateConfs	= loadApplicationConfs(this.appHome, this.appHome);
			Set<BxmApplication> toDeployConfs = new HashSet<BxmApplication>();
			Map<String, BxmApplication> checkTos = new HashMap<String, BxmApplication>();
			
			for ( BxmApplication cconf : candidateConfs.keySet() ) {
				checkTos.put(cconf.getName(), cconf);
			}
			BxmApplication conf = null;
			for (String targetApplication : targetApplications) {
				if (toDeployConfs.contains(targetApplication)) {
					continue;
				}
				// Targets that have no descriptor in the home are left alone; only those found are
				// expanded through checkReferenceApplications.
				if ((conf = checkTos.get(targetApplication)) != null) {
					checkReferenceApplications(conf, checkTos, toDeployConfs);
				}
			}
			for (BxmApplication bxmApplication : toDeployConfs) {
				targetApplications.add(bxmApplication.getName());
			}
		}

		// Without a management service and with autodeploy on, the home is scanned here; with a
		// management service this is left to startInstanceManager.
		if ( this.instanceManager == null && this.applicationLoader.isAutodeploy() ) {
			try {
				autoDeployApplicationCandidates();
			}
			catch (Throwable ath) {
				// A failed first scan is only logged, and initialization still goes on to start
				// the scheduler and report success.
				logger.error("AutoDeploy Task of [{}/{}] is failed", new Object[] {this.uuid, this.name, ath});
			}

			// Only HOT loading mode keeps rescanning: a cron expression, when one is configured,
			// drives the rescan, otherwise a fixed refresh interval does, and each trigger calls
			// run() on this instance.
			if ( ApplicationLoadingMode.HOT == this.applicationLoader.getLoadingMode() ) {
				if ( StringUtils.hasText( this.applicationLoader.getScheduleExpression() ) ) {
					this.scheduledApplicationLoader	= new ScheduledTaskRegistrar();
					this.scheduledApplicationLoader.addTriggerTask(this, new CronTrigger(this.applicationLoader.getScheduleExpression()));
					this.scheduledApplicationLoader.start( NamedExecutors.namedPrivilegedThreadFactory("Framework_ApplicationLoader") );
				} else {
					this.scheduledApplicationLoader	= new ScheduledTaskRegistrar();
					this.scheduledApplicationLoader.addTriggerTask(this, new PeriodicTrigger(this.applicationLoader.getRefreshInterval()));
					this.scheduledApplicationLoader.start( NamedExecutors.namedPrivilegedThreadFactory("Framework_ApplicationLoader") );
				}	
			}
		}

		// With a management service, deploy session events are routed to this instance and the
		// manager gets a back reference; the chunked response handler is then set up in
		// startInstanceManager instead of here.
		if ( this.instanceManager != null ) {
			this.instanceManager.getDeploySessionManager().addListener( new ApplicationDeploySessionListener(this) );
			this.instanceManager.setFrameworkInstance(this);
		}
		else if (this.chunkedResponseHandler != null ){
			// Without a management service the chunked response handler, when configured, is
			// initialized with the container name here.
			this.chunkedResponseHandler.init(this.containerName);

		}

		this.logger .info("[{}] current framework instance [{}] is initialized.", this.getUUID(), this);		

		// Lifecycle listeners receive the post-initialize event after the first scan and before
		// the non-autodeploy initial deploy below.
		publishPostInitializeEvent( new InstanceEvent(this) );

		// A standalone instance returns before the initial deploy that non-autodeploy mode would
		// otherwise run.
		if ( this.standalone ) {
			return	true;
		}
		
		// With autodeploy off and no management service, the home is still scanned once so the
		// instance starts with its applications; with autodeploy on, that scan already ran above.
		if ( this.instanceManager == null && !this.applicationLoader.isAutodeploy() ) {
			logger.info("application init deploy.");
			autoDeployApplicationCandidates();
		}

		return	true;
	} // end of initialize

	/**
	 * 시스템 전처리기 목록을 설정한다.
	 * @param preProcs
	 */
	public void setSystemPreProcessors(List<SystemPreProcessor> preProcs) {
		// The list reference is replaced as given; the matching getter returns the same list
		// object, so changes made through it are seen by every holder of it.
		this.preProcessors = preProcs;
	}
	
	/**
	 * 시스템 후처리기 목록을 설정한다.
	 * @param postProcs
	 */
	public void setSystemPostProcessors(List<SystemPostProcessor> postProcs) {
		this.postProcessors = postProcs;
	}
	
	/**
	 * transaction synchronization 목록을 설정한다.
	 * @param synchronizations
	 */
	public void setTransactionSynchronizations(List<TransactionSynchronization> synchronizations) {
		this.transactionSynchronizations = synchronizations;
	}
	
	public List<SystemPreProcessor> getSystemPreProcessors() {
		return preProcessors;
	}
	
	public List<SystemPostProcessor> getSystemPostProcessors() {
		return postProcessors;
	}
	
	public List<TransactionSynchronization> getTransactionSynchronizations() {
		return transactionSynchronizations;
	}
	/**
	 * application home의 application들을 deploy하여 사용가능한 상태로 만든다.
	 */
	public void deployApplicationCandidates() {
		// Rescans the current application home; the method itself is not synchronized, but the
		// scan it calls is, so it waits for any running deploy.
		logger.debug("deploy application candidates");
		autoDeployApplicationCandidates();
	}

	/**
	 * 지정된 디렉토리에서부터 application들을 deploy하여 사용가능한 상태로 만든다. 
	 * @param appHome 배포할 application들의 Home디렉토리
	 */
	public void deployApplicationCandicates(File appHome) {
		logger.debug("deploy application candidates from [{}].", appHome);
		// Replaces the home used by this and by every later scan, including the scheduled ones run
		// by run().
		this.appHome	= appHome;
		autoDeployApplicationCandidates();
	}

	/**
	 * FrameworkInstance를 파기한다.
	 */
	public synchronized void destroy() {
		this.logger.info("[{}] current framework instance [{}] will be destroyed.", this.getUUID(), this);

		// The scheduler is stopped first so no rescan can start while applications are being
		// destroyed.
		if ( this.scheduledApplicationLoader != null ) {
			this.scheduledApplicationLoader.destroy();
		}

		// Closes the manager returned by the static accessor, the same one warmed up in
		// initialize().
		OperationTimeoutManager.getOperationTimeOutManager().close();

		// Management is stopped (a no-op when not managed) before listeners hear the
		// prepare-destroy event.
		stopInstanceManager();

		publishPrepareDestroyEvent( new InstanceEvent(this) );

		// Keys are copied into an array before removing, so the synchronized map is changed
		// without iterating over a live view. Parked applications go first, then staged ones, then
		// deployed ones.
		String[]	undeployeds	= this.undeployedApplications.keySet().toArray( new String[this.undeployedApplications.size()] );	
		DeployedApplication	application	= null;
		for ( String appName : undeployeds ) {
			application	= this.undeployedApplications.remove(appName);
			if ( application != null ) {

				// Each application is marked THROWABLE before destroy(), the same order the
				// replacement paths use when retiring an old version.
				application.setStage( ApplicationStage.THROWABLE );
				application.destroy();
			}
		}

		undeployeds	= this.validatingApplications.keySet().toArray( new String[this.validatingApplications.size()] );
		for ( String appName : undeployeds ) {
			application	= this.validatingApplications.remove(appName);
			if ( application != null ) {

				application.setStage( ApplicationStage.THROWABLE );
				application.destroy();
			}
		}

		undeployeds	= this.deployedApplications.keySet().toArray( new String[this.deployedApplications.size()] );
		for ( String appName : undeployeds ) {
			application	= this.deployedApplications.remove(appName);
			if ( application != null ) {
				application.setStage( ApplicationStage.THROWABLE );
				application.destroy();
			}
		}

		// The deploy session manager is destroyed after every application has been removed from
		// the three maps.
		if ( this.instanceManager != null ) {
			this.instanceManager.getDeploySessionManager().destroy();			
		}

		// dbcp BasicDataSource인 경우에는 connection 을 닫는다.
		if ( this.datasource instanceof BasicDataSource ) {
			// Only a DBCP BasicDataSource is closed here; any other DataSource implementation is
			// left as it is, and a close failure is ignored.
			try {
				((BasicDataSource)this.datasource).close();
			} catch (SQLException e) {
			}
		}
		
		if ( this.jmsConnector != null ) {
			this.jmsConnector.destroy();
		}

		if ( this.messageService != null ) {
			this.messageService.destroy();
		}

		// The class loader manager is destroyed after the applications that used its loaders.
		this.classLoaderManager.destroy(true);

		// The deploy home with all snapshot folders is removed last, once no loader reads from it.
		if ( this.deployHome != null && this.deployHome.exists() ) {
			ResourceUtils.deleteFile(this.deployHome);
		}

		// Stamps destruction; the method is synchronized, so a concurrent second call runs after
		// the first completes and stamps again.
		this.destroyedTime	= System.currentTimeMillis();
	}

	/**
	 * Instance management를 위해 등록되는 bean name의 ObjectName에 대한 property를 제공한다.
	 * @return ObjectName에 대한 property
	 */
	public Map<String, String> getObjectNameProperties() {
		// Requires a configured management service; with none this dereferences null.
		return	this.instanceManager.getObjectNameProperties();
	}

	/**
	 * FrameworkInstance를 관리하기 위한 메니지먼트 서비스를 기동시킨다.
	 * @param infos 서비스 기동을 위한 정보
	 * @param jobRunner mbean server와 연동하는 job execution service
	 */
	public synchronized void startInstanceManager(Map<String, String> infos, JobRunner jobRunner) {
		// Guard against a second start; managed is only reset by stopInstanceManager().
		if ( this.managed ) {
			return;
		}

		// Repeats the autodeploy and scheduler setup that initialize() skipped because a
		// management service was present. Any scheduler already running is destroyed before a new
		// one is started, so one loader schedule stays active.
		if ( this.applicationLoader.isAutodeploy() ) {
			try {
				autoDeployApplicationCandidates();
			}
			catch (Throwable ath) {
				logger.error("AutoDeploy Task of [{}/{}] is failed", new Object[] {this.uuid, this.name, ath});
			}

			if ( ApplicationLoadingMode.HOT == this.applicationLoader.getLoadingMode() ) {
				if ( this.scheduledApplicationLoader != null ) {
					this.scheduledApplicationLoader.destroy();
				}
				if ( StringUtils.hasText( this.applicationLoader.getScheduleExpression() ) ) {
					this.scheduledApplicationLoader	= new ScheduledTaskRegistrar();
					this.scheduledApplicationLoader.addTriggerTask(this, new CronTrigger(this.applicationLoader.getScheduleExpression()));
					this.scheduledApplicationLoader.start( NamedExecutors.namedPrivilegedThreadFactory("Framework_ApplicationLoader") );
				} else {
					this.scheduledApplicationLoader	= new ScheduledTaskRegistrar();
					this.scheduledApplicationLoader.addTriggerTask(this, new PeriodicTrigger(this.applicationLoader.getRefreshInterval()));
					this.scheduledApplicationLoader.start( NamedExecutors.namedPrivilegedThreadFactory("Framework_ApplicationLoader") );
				}	
			}
		}

		// The management service is started after the first scan, with the given infos and job
		// runner.
		this.instanceManager.start(infos, jobRunner);
		if (this.chunkedResponseHandler != null ){
			this.chunkedResponseHandler.init(this.containerName);
		}

		publishManagedEvent( new InstanceEvent(this) );

		// managed becomes true only after the event is published, so a failure in start() leaves
		// it false and a later call can try again.
		this.managed	= true;
	}

	/**
	 * FrameworkInstance를 관리하기 위한 메니지먼트 서비스를 중단시킨다.
	 */
	public synchronized void stopInstanceManager() {
		// A no-op when management was never started; destroy() relies on this when it calls
		// stopInstanceManager unconditionally.
		if ( !this.managed ) {
			return;
		}

		this.instanceManager.stop();
		publishUnmanagedEvent( new InstanceEvent(this) );

		this.managed	= false;
	}

	/**
	 * local message cacahe를 지운다.
	 */
	public void	clearMessageSourceCache() {
		// Nothing is cleared when no message source was set.
		if ( this.messageSource != null ) {
			this.messageSource.clearCache();
		}
	}
	
	/**
	 * cached control parameter cache를 지운다.
	 */
	public void	clearControlParameterCache() {
		// Only a CachedControlParameters instance has a cache to clear; for any other type this
		// overload does nothing and logs nothing.
		ControlParameters controls = this.instanceContext.getControlParameterInstance();
		if ( controls instanceof CachedControlParameters ) {
			((CachedControlParameters)controls).clearCache();
		}
	}
	 
	/**
	 * cached control parameter cache에 저장된 구간을 지운다.
	 * @param applicationName 애플리케이션명
	 * @param serviceName 서비스명
	 * @param operationName 오퍼레이션명
	 */
	public void clearControlParameterCache(String applicationName, String serviceName, String operationName) {
		// Clears only the entries for one application, service and operation; unlike the
		// no-argument version it logs a warning when the parameters are not cached.
		ControlParameters controls = this.instanceContext.getControlParameterInstance();
		if ( controls instanceof CachedControlParameters ) {
			((CachedControlParameters)controls).clearCache(applicationName, serviceName, operationName);
		}
		else {
			logger.warn("ControlParameterCache is not clear because control parameter is not instnace of CachedControlParameters.");
		}
	}

	
	/**
	 * Domain-scoped variant; it needs an EnableDomainCachedControlParameters instance, and
	 * setInstanceContext must have been called, as with the other overloads.
	 */
	public void clearControlParameterCache(String domainId, String applicationName, String serviceName, String operationName) {
		ControlParameters controls = this.instanceContext.getControlParameterInstance();
		if ( controls instanceof EnableDomainCachedControlParameters ) {
			((EnableDomainCachedControlParameters)controls).clearCache(domainId, applicationName, serviceName, operationName);
		}
		else {
			logger.warn("ControlParameterCache is not clear because control parameter is not instnace of EnableDomainCachedControlParameters.");
		}
	}
	
	/**
	 * 현재 FrameworkInstance의 UUID를 얻는다.
	 * @return FrameworkInstance의 UUID
	 */	
	public String	getUUID() {
		return	this.uuid;
	}


	/**
	 * 현재 FrameworkInstance의 생성된 시각을 읽는다.
	 * @return 생성된 시각
	 */
	public long getCreatedTime() {
		return	this.createdTime;
	}


	/**
	 * 현재 FrameworkInstance의 파기된 시각을 읽는다.
	 * @return 파기된 시각
	 */
	public long getDestroyedTime() {
		return	this.destroyedTime;
	}

	/**
	 * 현재 FrameworkInstance에 설정된 Applicaion loader 구성 객체를 참조한다.  
	 * @return 구성된 Application loader 객체
	 */
	public ApplicationLoader getApplicationLoader() {
		return applicationLoader;
	}


	/**
	 * 현재 FrameworkInstance에 Application loader을 지정한다.  
	 * @param applicationLoader Application loader 객체
	 */
	public void setApplicationLoader(ApplicationLoader applicationLoader) {
		this.applicationLoader = applicationLoader;
	}


	/**
	 * FrameworkInstance내에서 bean candidate scanning time에 사용하는 supporter를 지정한다.
	 * @param support bean candidate scanner supporter
	 */
	public void setBeanCandiateScannerSupport( BeanCandidateScannerSupport support) {
		this.scannerSupport	= support;
	}

	/**
	 * FrameworkInstance가 복수의 애플리케이션을 운용시에 사용하는 FrameworkInstance의 공통과 실행컨텍스트 객체
	 * @return FrameworkInstance의 공통과 실행컨텍스트 객체
	 */
	public InstanceContext getInstanceContext() {
		return instanceContext;
	}

	/**
	 * FrameworkInstance가 복수의 애플리케이션을 운용시에 사용하는 FrameworkInstance의 공통과 실행컨텍스트 객체
	 * @param instanceContext FrameworkInstance의 공통과 실행컨텍스트 객체  
	 */
	public void setInstanceContext(InstanceContext instanceContext) {
		this.instanceContext = instanceContext;
	}


	/**
	 * @return the datasource
	 */
	public DataSource getDatasource() {
		return datasource;
	}


	/**
	 * @param datasource the datasource to set
	 */
	public void setDatasource(DataSource datasource) {
		this.datasource = datasource;
	}

	/**
	 * FrameworkInstance가 운용하는 jms 연동시에 사용되는 jms connector 객체
	 * @return jms 연동시에 사용되는 jms connector 객체
	 */
	public JmsConnector getJmsConnector() {
		return jmsConnector;
	}


	/**
	 * FrameworkInstance가 운용하는 jms 연동시에 사용되는 jms connector 객체
	 * @param jmsConnector jms 연동시에 사용되는 jms connector 객체
	 */
	public void setJmsConnector(JmsConnector jmsConnector) {
		this.jmsConnector = jmsConnector;

		// Every call wraps the given connector in a new executor, so the executor returned by
		// getRemoteServiceConnectedJmsExecutor() is null until this setter runs and changes
		// whenever it runs again.
		this.jmsExecutor	= new RemoteServiceConnectedJmsExecutor<ContextHeader>(jmsConnector);
	}


	/**
	 * RemoteServiceConnectedJMS에서 사용가능한 jms connector의 executor 객체 
	 * @return RemoteServiceConnectedJMS에서 사용가능한 jms connector의 executor 객체
	 */
	public RemoteServiceConnectedJmsExecutor<ContextHeader> getRemoteServiceConnectedJmsExecutor() {
		return this.jmsExecutor;
	}


	/**
	 * FrameworkInstance의 JMS메시지 처리를 위해 등록되어 있는 message service 객체 
	 * @return FrameworkInstance의 JMS메시지 처리를 위해 등록되어 있는 message service 객체
	 */
	public MessageService getMessageService() {
		return this.messageService;
	}


	/**
	 * FrameworkInstance의 JMS메시지 처리를 위해 등록되어 있는 message service 객체 
	 * @param messageService FrameworkInstance의 JMS메시지 처리를 위해 등록되어 있는 message service 객체 
	 */
	public void setMessageService(MessageService messageService) {
		this.messageService = messageService;
	}


	public InstanceManagement getInstanceManager() {
		return instanceManager;
	}


	/**
	 * Whether this is set before initialize() decides which path initialize() takes: with a
	 * manager, the first deploy and the scheduler move to startInstanceManager.
	 */
	public void setInstanceManager(InstanceManagement instanceManager) {
		this.instanceManager = instanceManager;
	}


	/**
	 * FrameworkInstance가 복수의 애플리케이션을 운용시에 das 배치 및 rdb transaction 방식  설정 context 객체
	 * @return FrameworkInstance가 복수의 애플리케이션을 운용시에 das 배치 및 rdb transaction 방식  설정 context 객체
	 */
	public DataAccessContext getDataAccessContext() {
		return this.dataAccessContext;
	}


	/**
	 * FrameworkInstance가 복수의 애플리케이션을 운용시에 das 배치 및 rdb transaction 방식  설정 context 객체
	 * @param dataAccessContext FrameworkInstance가 복수의 애플리케이션을 운용시에 das 배치 및 rdb transaction 방식  설정 context 객체 
	 */
	public void setDataAccessContext(DataAccessContext dataAccessContext) {
		this.dataAccessContext = dataAccessContext;
	}

	/**
	 * FrameworkInstance가 복수의 애플리케이션을 운용시에 blackbox recording을 수행하는 context 객체
	 * @return FrameworkInstance가 복수의 애플리케이션을 운용시에 blackbox recording을 수행하는 context 객체
	 */
	public BlackboxContext getBlackboxContext() {
		return this.blackboxContext;
	}


	/**
	 * FrameworkInstance가 복수의 애플리케이션을 운용시에 blackbox recording을 수행하는 context 객체
	 * @param blackboxContext FrameworkInstance가 복수의 애플리케이션을 운용시에 blackbox recording을 수행하는 context 객체
	 */
	public void setBlackboxContext(BlackboxContext blackboxContext) {
		this.blackboxContext = blackboxContext;
	}

	/**
	 * Chunked Response Handler를 얻는다.
	 * @return Chunked Response Handler
	 */
	public ChunkedResponseHandler getChunkedResponseHandler() {
		return this.chunkedResponseHandler;
	}

	/**
	 * Chunked Response Handler를 설정한다.
	 * @param chunkedResponseHandler chunkedResponseHandler
	 */
	public void setChunkedResponseHandler(ChunkedResponseHandler chunkedResponseHandler) {
		this.chunkedResponseHandler = chunkedResponseHandler;
	}


	/**
	 * 현재 framework instance의 message source cache 객체를 참조한다.
	 * @return local message source cache 객체
	 */
	public MessageSource getMessageSource() {
		return this.messageSource;
	}


	/**
	 * 현재 framework instance의 message source cache 객체를 설정한다.
	 * @param source 설정할 message source cache 객체
	 */
	public void setMessageSource(MessageSource source) {
		// A database-backed message source receives the data source that is set at this moment, so
		// setDatasource must be called first or null is injected.
		if ( source instanceof DataBaseMessageSource ) {
			((DataBaseMessageSource)source).setDataSource(this.datasource);
		}

		this.messageSource	= source;				
	}


	/**
	 * FrameworkInstance의 inital worker pool size값을 얻는다.
	 * @return initial worker pool size
	 */
	public int getInitWorkerPoolSize() {
		return initWorkerPoolSize;
	}


	/**
	 * FrameworkInstance의 inital worker pool size값을 설정한다.
	 * @param initWorkerPoolSize initial worker pool size
	 */
	public void setInitWorkerPoolSize(int initWorkerPoolSize) {
		this.initWorkerPoolSize = initWorkerPoolSize;
	}


	/**
	 * FrameworkInstance의 maximum worker pool size값을 얻는다.
	 * @return maximum worker pool size
	 */
	public int getMaxWorkerPoolSize() {
		return maxWorkerPoolSize;
	}


	/**
	 * FrameworkInstance의 maximum worker pool size값을 설정한다.
	 * @param maxWorkerPoolSize maximum worker pool size
	 */
	public void setMaxWorkerPoolSize(int maxWorkerPoolSize) {
		this.maxWorkerPoolSize = maxWorkerPoolSize;
	}


	/**
	 * FrameworkInstance의 worker wait timeout값을 얻는다.
	 * @return worker wait timeout
	 */
	public long getWorkerWaitTimeout() {
		return workerWaitTimeout;
	}


	/**
	 * FrameworkInstance의 worker wait timeout값을 설정한다.
	 * @param workerWaitTimeout worker wait timeout
	 */
	public void setWorkerWaitTimeout(long workerWaitTimeout) {
		this.workerWaitTimeout = workerWaitTimeout;		
	}


	/**
	 * FrameworkInstance의 전용 logging home을 반환한다.
	 * @return logging할 logging home 
	 */
	public String getExclusiveLoggingHome() {
		return exclusiveLoggingHome;
	}


	/**
	 * FrameworkInstance의 전용 logging home을 설정한다.
	 * @param exclusiveLoggingHome 설정할 exclusiveLoggingHome
	 */
	public void setExclusiveLoggingHome(String exclusiveLoggingHome) {
		this.exclusiveLoggingHome = exclusiveLoggingHome;
	}


	public DeferredContext getDeferredContext() {
		return this.deferredContext;
	}


	public void setDeferredContext(DeferredContext deferredContext) {
		this.deferredContext	= deferredContext;
	}


	public List<InterceptorDefinition> getInstanceLifecycleListeners() {
		return this.instanceLifecycleListenes;
	}


	public void setInstanceLifecycleListeners(List<InterceptorDefinition> listeners) {
		this.instanceLifecycleListenes = listeners;
	}


	public void addInstanceLifecycleListener(InterceptorDefinition listener) {
		// Appends to whichever list is current; the publish methods lock on that list object while
		// they dispatch.
		this.instanceLifecycleListenes.add(listener);
	}


	/**
	 * FrameworkInstance의 Name을 반환한다.
	 * @return FrameworkInstance의 Name
	 */
	public String getName() {
		return this.name;
	}


	/**
	 * FrameworkInstance의 description을 반환한다.
	 * @return FrameworkInstance의 description
	 */
	public String getDescription() {
		return this.description;
	}


	/**
	 * FrameworkInstance의 description을 설정한다.
	 * @param description 설정할 description
	 */
	public void setDescription(String description) {
		this.description = description;
	}
	
	/**
     * FrameworkInstance의 도메인 아이디를 반환한다.
     * @return 도메인 아이디
     */
    public String getDomainId() {
        return this.domainId;
    }

    /**
     * FrameworkInstance의 도메인 아이디를 설정한다.
     * @param domainId 설정할 도메인 아이디
     */
    public void setDomainId(String domainId) {
        this.domainId = domainId;
    }

	/**
	 * FrameworkInstance의 standalone operation 모드여부를 반환한다.
	 * @return FrameworkInstance의 standalone 모드여부
	 */
	public boolean isStandalone() {
		return this.standalone;
	}


	/**
	 * FrameworkInstance의 standalone operation 모드여부를 지정한다.
	 * @param standalone 설정할 mode 여부
	 */
	public void setStandalone(boolean standalone) {
		// Read by initialize(): a standalone instance skips the initial deploy that non-autodeploy
		// mode otherwise performs.
		this.standalone = standalone;
	}


	/**
	 * WAS node의 이름을 읽는다.
	 * @return the nodeName
	 */
	public String getNodeName() {
		return nodeName;
	}


	/**
	 * WAS node의 이름을 설정한다.
	 * @param nodeName the nodeName to set
	 */
	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}


	/**
	 * container name을 읽는다.
	 * @return the containerName
	 */
	public String getContainerName() {
		return containerName;
	}


	/**
	 * container name을 설정한다.
	 * @param containerName the containerName to set
	 */
	public void setContainerName(String containerName) {
		this.containerName = containerName;
	}


	/**
	 * context name을 읽는다.
	 * @return the contextName
	 */
	public String getContextName() {
		return contextName;
	}


	/**
	 * context name을 설정한다.
	 * @param contextName the contextName to set
	 */
	public void setContextName(String contextName) {
		this.contextName = contextName;
	}


	public String getSystemMode() {
		return systemMode;
	}


	public void setSystemMode(String systemMode) {
		this.systemMode = systemMode;
	}


	public JndiDataSourceCache getJndiDataSourceCache() {
		return this.jndiDatasources;
	}
	
	/**
	 * deploy된 application home을 돌려준다.
	 * @return deploy된 application home
	 */
	public File getApplicationHome() {
		// Null in a batch container, where initialize() never sets it, until
		// deployApplicationCandicates(File) supplies one.
		return this.appHome;
	}

	/**
	 * service 기반 system에서 정의된 header property를 읽는다.
	 * @return service 기반 system 의 header property
	 */
	public Map<String, IOmmFieldType> getHeaderFieldProperties() {
		// Empty until initialize() has read the configured header class.
		return this.headerProperties;
	}

	/**
	 * 현재 predeploy 된 application name 리스트를 돌려준다.
	 * @return 현재 predeploy 된 application name 리스트
	 */
	public String[] getPredeployedApplicationNames() throws InvalidCommandException {
		// toArray on the synchronized key view copies the names under the map lock, giving a
		// snapshot of the staged applications.
		return this.validatingApplications.keySet().toArray( new String[this.validatingApplications.size()] );
	}
	
	/**
	 * 현재 predeploy 된 application infos 돌려준다.
	 * @return predeploy 된 application infos
	 */
	public ApplicationInfo[] getPredeployedApplicationInfos() throws InvalidCommandException {
		List<ApplicationInfo>	infos	= new ArrayList<ApplicationInfo>();

		// The values are copied under the map lock first, so the loop works on a stable snapshot
		// while other threads may stage or deploy.
		for ( DeployedApplication application : this.validatingApplications.values().toArray( new DeployedApplication[this.validatingApplications.size()] ) ) {
			infos.add( new ApplicationInfo(application.getUUID(), application.getApplicationName(), application.getDescription(),
										   application.getCreatedTime(), application.getDestroyedTime(), application.getCurrentStage(),
										   application.isShared(), application.getLogLevel(), application.getReferenceApplications(),
										   application.isImageLogging(), application.isBlackboxRecording(), application.isLazyInit(),
										   application.getApplicationType(), application.getServiceCount(), application.getValidatingClientPatterns()) );
		}

		return	infos.toArray( new ApplicationInfo[infos.size()] );
	}

	/**
	 * 지정된 application 이름의 application이 현재 어떤 deploy 상태인지의 상태를 반환한다.
	 * @return 지정한 application의 상태
	 * @throws ApplicationNotFoundException
	 */
	public ApplicationStage		queryApplicationStage(String applicationName) throws ApplicationNotFoundException {
		DeployedApplication	application	= null;

		// A staged version is checked before the deployed one, so while both exist the staged
		// stage is reported; parked COLD-mode applications are not found here and raise
		// ApplicationNotFoundException.
		if ( ((application = this.validatingApplications.get(applicationName)) != null) ) {
			return	application.getCurrentStage();
		}
		if ( ((application = this.deployedApplications.get(applicationName)) != null) ) {
			return	application.getCurrentStage();
		}
		throw new ApplicationNotFoundException(applicationName);
	}

	/**
	 * 현재 deploy된 application name 리스트를 돌려준다.
	 * @return 현재 deploy된 application name 리스트
	 */
	public String[] getDeployedApplicationNames() {
		// Snapshot of the names currently deployed, parked applications not included.
		return this.deployedApplications.keySet().toArray( new String[this.deployedApplications.size()] );
	}

	/**
	 * 현재 deploy 된 application infos 돌려준다.
	 * @return deploy 된 application infos
	 */
	public ApplicationInfo[] getDeployedApplicationInfos() throws InvalidCommandException {
		List<ApplicationInfo>	infos	= new ArrayList<ApplicationInfo>();

		for ( DeployedApplication application : this.deployedApplications.values().toArray( new DeployedApplication[this.deployedApplications.size()] ) ) {
			infos.add( new ApplicationInfo(application.getUUID(), application.getApplicationName(), application.getDescription(),
										   application.getCreatedTime(), application.getDestroyedTime(), application.getCurrentStage(),
										   application.isShared(), application.getLogLevel(), application.getReferenceApplications(),
										   application.isImageLogging(), application.isBlackboxRecording(), application.isLazyInit(),
										   application.getApplicationType(), application.getServiceCount(), application.getValidatingClientPatterns()) );
		}
		return	infos.toArray( new ApplicationInfo[infos.size()] );
	}

	/**
	 * 현재 deploy 된 application 구성 객체를을 돌려준다.
	 * @return deploy 된 application 객체들
	 */
	public DeployedApplication[]	getDeployedApplicationsInternal() {
		// Returns the live DeployedApplication objects, copied into an array under the map lock.
		return	this.deployedApplications.values().toArray( new DeployedApplication[this.deployedApplications.size()] );
	}

	/**
	 * 현재 지정한 이름의 application이 deploy 되었는지의 여부를 lookup 검사한다.
	 * @param applicationName 검색할 application의 이름
	 * @return 검색한 결과
	 * @throws ApplicationNotFoundException
	 */
	public DeployedApplication	lookupDeployedApplication(String applicationName) throws ApplicationNotFoundException {
		if ( this.applicationLoader.isRequestWaitForDeploy() ) {
			// With request-wait enabled, the lookup first waits for the instance monitor, so it
			// cannot proceed while a synchronized deploy command is running.
			waitSynchForLookupDeployedApplication();
		}
		
		DeployedApplication	application	= null;

		// Only an EMPLOYED application is returned; one that is deployed but in another stage is
		// reported as not found.
		if ( ((application = this.deployedApplications.get(applicationName)) != null) && (ApplicationStage.EMPLOYED == application.getStage()) ) {
			return	application;
		}

		throw new ApplicationNotFoundException(applicationName);
	}

	/**
	 * 현재 지정한 이름의 application이 predeploy 되었는지의 여부 및 deploy 되었는지의 여부를 lookup 검사한다.
	 * @param applicationName 검색할 application의 이름
	 * @param remoteAddr 클라이언트의 접속 주소. application의 valid client pattern check시 사용
	 * @return 검색한 결과
	 * @throws ApplicationNotFoundException
	 */
	public DeployedApplication	lookupDeployedApplication(String applicationName, String remoteAddr) throws ApplicationNotFoundException {
		if ( this.applicationLoader.isRequestWaitForDeploy() ) {
			waitSynchForLookupDeployedApplication();
		}

		DeployedApplication	application	= null;

		// A staged version is returned first when its valid-client patterns accept the caller's
		// address, which routes chosen clients to the predeployed version; every other caller gets
		// the deployed version, here without a stage check.
		if ( ((application = this.validatingApplications.get(applicationName)) != null) && application.isValidClient(remoteAddr) ) {
			return	application;
		}

		if ( ((application = this.deployedApplications.get(applicationName)) != null) ) {
			return	application;
		}
		throw new ApplicationNotFoundException(applicationName);
	}
	
	/**
	 * Has no body; being synchronized, it only acquires and releases the instance monitor, so the
	 * caller blocks while any synchronized method of this instance is running.
	 */
	private synchronized void waitSynchForLookupDeployedApplication() {
	}
	
	/**
	 * predeploy 명령을 수행한다.
	 * @param session deploy/predeploy 수행 세션 
	 * @param applicationName deploy할 application의 이름
	 * @param appRoot deploy할 application의 home 디렉토리 위치
	 * @param applyPatterns deploy가 설정된 경우 설정에 의해 지정된 application에 대한 허용 패턴을 재변경하기 위한 옵션
	 */
	public synchronized String[] predeployApplication(DeploySession session, String applicationName, File appRoot, String... applyPatterns) throws InvalidCommandException, ApplicationTargetException {
		// Staging is limited to TEPID loading mode; any other mode is rejected before anything is
		// built.
		if ( ApplicationLoadingMode.TEPID != this.applicationLoader.getLoadingMode() ) {
			this.logger.warn("predeployApplication command is supported in TEPID loading mode.");
			throw new InvalidCommandException(CommandResponse.INVALID_APPLICATION_LOADINGMODE, "predeployApplication command is supported in TEPID loading mode.");
		}

		List<String>	stagingApplicationNames	= new ArrayList<String>();
		// With staging=true the named application must already be deployed; the result holds the
		// staged application plus every deployed application whose loader was rebuilt with it,
		// none of them published yet.
		Map<String, DeployedApplication>	applications	= deployApplicationInternal(applicationName, appRoot, true);
		if ( applications != null && applications.size() > 0 ) {
			// All staged applications are prepared in parallel and the call returns once every
			// preparation has finished or failed.
			prepareApplications(applications);
			for ( DeployedApplication application : applications.values() ) {
				List<LightweightApplicationContext>	refCtxs	= new ArrayList<LightweightApplicationContext>();
				// Shared references are resolved against the staged set first and then against the
				// live deployed map, so a staged application links to staged copies of its
				// references when they exist. The matching contexts and IOMM field properties are
				// attached before postInitialization.
				ClassLoaderRef[] shRefs = ((ApplicationClassLoader)application.getClassLoaderRef().getClassLoader()).getSharedClassLoaderRefs();
				for ( ClassLoaderRef shRef : shRefs ) {
					String shAppName = shRef.getClassLoader().getApplicationName();
					if ( applications.containsKey(shAppName) ) {
						refCtxs.add( applications.get(shAppName).getLightweightApplicationContext() );
						application.getIommFieldProperties().addReferenceIOmmFieldProperties( applications.get(shAppName).getIommFieldProperties() );
					} else {
						if ( this.deployedApplications.containsKey(shAppName) ) {
							refCtxs.add( this.deployedApplications.get(shAppName).getLightweightApplicationContext() );
							application.getIommFieldProperties().addReferenceIOmmFieldProperties( this.deployedApplications.get(shAppName).getIommFieldProperties() );
							
						}
					}
				}
				try {
					application.getLightweightApplicationContext().postInitialization( refCtxs.toArray( new LightweightApplicationContext[refCtxs.size()] ) );	
				}
				catch ( Throwable th ) {
					// A failed postInitialization is only logged; the application still goes on to
					// instantiation below.
					this.logger.error("application [{}] postInitialization is failed.", new Object[] {application.getApplicationName(), th});
				}
			}
			
			for ( DeployedApplication application : applications.values() ) {
				try {
					// Beans are created at once in a batch container or when deferred init is off;
					// otherwise creation tasks are queued into the shared deferredTasks list under
					// deferredInitLock.
					if ( this.batch || !this.applicationLoader.isDeferredInit() ) {
						application.getLightweightApplicationContext().preInstantiate();
					}
					else {
						application.getLightweightApplicationContext().deferredInstantiate(this.deferredTasks, this.deferredInitLock);				
					}
					// The valid-client patterns of the staged version are reset from
					// applyPatterns, and the address-based lookup checks them when it looks for a
					// staged version.
					application.resetValidClientPatterns(applyPatterns);
					// Order: registered under its name, marked VALIDATING, then told it was
					// predeployed with the instance uuid and data source.
					this.validatingApplications.put(application.getApplicationName(), application);
					application.setStage( ApplicationStage.VALIDATING );
					application.predeployed(this.uuid, this.datasource);
					this.logger.info("current application [{}] is registered for validating.", application.getApplicationName()); 
					stagingApplicationNames.add( application.getApplicationName() );					
				}
				catch ( Throwable th ) {
					this.logger.error("application [{}] preInstantiate is failed.", new Object[] {application.getApplicationName(), th});
					// On failure the name is dropped from the result, the staged entry is removed
					// only if it still maps to this very object, queued deferred work is
					// interrupted and the session is marked for forced invalidation; session must
					// not be null on this path, as it is dereferenced.
					if ( session != null && application != null && StringUtils.hasText( application.getApplicationName() ) && stagingApplicationNames.contains( application.getApplicationName() ) ) {
						stagingApplicationNames.remove( application.getApplicationName() );
					}
					this.validatingApplications.remove( application.getApplicationName(), application );
					application.getLightweightApplicationContext().interruptedDeferredInstantiate();
					session.setForcedInvaliding(true);
				}
			}
		
			try {
				for ( DeployedApplication application : applications.values() ) {
					// The metadata read cache is cleared unless lazy init is on in a non-COLD
					// mode, but a .par source clears it regardless. Example: lazy init on, HOT
					// mode, directory source keeps the cache; lazy init off clears it; a .par
					// source clears it in either case. Errors while clearing are ignored.
					if ( !( this.applicationLoader.isLazyInit() && ApplicationLoadingMode.COLD != this.applicationLoader.getLoadingMode() )
							||
						 ( application.getApplicationSource() != null
								&&
						   StringUtils.hasText( application.getApplicationSource().getFile() ) 
								&&
						   application.getApplicationSource().getFile().endsWith(".par") ) ) {
						try {
							application.getClassLoaderRef().getResourceLoader().clearMetadataReadCache();						
						}
						catch ( Throwable th ) {
						}
					}					
				}
			}
			catch ( Throwable th ) {
			}
		}
		
		// Only the names that reached VALIDATING are returned; failed ones were removed from the
		// list.
		return stagingApplicationNames.toArray( new String[stagingApplicationNames.size()] );
	}

	/**
	 * 복수의 application에 대해 predeploy 명령을 수행한다.
	 * @param session deploy/predeploy 수행 세션 
	 * @param applications deploy할 application의 명세정보
	 * @param applyPatterns deploy가 설정된 경우 설정에 의해 지정된 application에 대한 허용 패턴을 재변경하기 위한 옵션
	 */
	public synchronized String[] predeployMultiApplications(DeploySession session, PreDeployApplicationRequest[] applications, String...applyPatterns) throws InvalidCommandException, ApplicationTargetException {
		// Staging a batch of applications together; limited to TEPID mode like
		// predeployApplication.
		if ( ApplicationLoadingMode.TEPID != this.applicationLoader.getLoadingMode() ) {
			this.logger.warn("predeployApplication command is supported in TEPID loading mode.");
			throw new InvalidCommandException(CommandResponse.INVALID_APPLICATION_LOADINGMODE, "predeployApplication command is supported in TEPID loading mode.");
		}

		List<String>	stagingApplicationNames	= new ArrayList<String>();
		Map<String, DeployedApplication>	stagingTos	= new HashMap<String, DeployedApplication>();
		Map<String, PreDeployApplicationRequest>	requestApplications	= new HashMap<String, PreDeployApplicationRequest>();

		// First pass: every request is parsed and checked, gets its snapshot folder and classpath,
		// and has its class loader elements built. Any failure throws before a single loader is
		// created.
		for ( PreDeployApplicationRequest appToStaging : applications ) {
			this.logger.info("application [{}] resource [{}] will be predeployed.", appToStaging.applicationName, appToStaging.resourceUrl);
			requestApplications.put(appToStaging.applicationName, appToStaging);
			
			File			metaFile	= null;
			URL				applicationSource	= null;
			InputStream		inStream	= null;
			BxmApplication		conf	= null;
			try {
				// An application is either a directory holding the descriptor or a .par file
				// containing one; anything else is rejected.
				if ( appToStaging.appRoot.isDirectory() && ((metaFile = new File(appToStaging.appRoot, DeployedApplicationModel.APPLICATION_DD_FILE)).exists()) ) {
					applicationSource	= appToStaging.appRoot.toURI().toURL();
					inStream	= new FileInputStream(metaFile);
				}
				else if ( appToStaging.appRoot.isFile() && appToStaging.appRoot.getName().endsWith(".par") ) {
					applicationSource	= appToStaging.appRoot.toURI().toURL();
					inStream	= findApplicationConfigurationFromArchive(appToStaging.appRoot);
				}
				else {
					throw new InvalidCommandException(CommandResponse.INVALID_APPLICATION_FORMAT, "invalid application format. [" + appToStaging.appRoot.getAbsolutePath() + "]");
				}
				
				conf	= marshallApplicationDescriptor(inStream);		
				// The requested name must be present and equal to the name in the descriptor.
				if ( !StringUtils.hasText(appToStaging.applicationName )
												|| 
					 !StringUtils.hasText(conf.getName())
												||
					 !appToStaging.applicationName.equals( conf.getName() ) ) {
					throw new InvalidCommandException(CommandResponse.INVALID_APPLICATION_FORMAT, "request application not same with configured application name");
				}

				appToStaging.conf	= conf;
				appToStaging.applicationSource	= applicationSource;
				
				// Classpath order is the loader's applicable classpath first, then the
				// application's own classes, bin and lib entries.
				List<URL> configuredClasspath	= new ArrayList<URL>();
				configuredClasspath.addAll( this.applicationLoader.getApplicableClasspath() );
		
				File loaderTarget = createLoaderTagetForApplication(conf.getName(), appToStaging.appRoot, null, false);
				appToStaging.loaderTarget	= loaderTarget;       
				List<URL> localAppClasspath	= createLocalAppClasspath(loaderTarget);
				configuredClasspath.addAll( localAppClasspath );
		
				List<ApplicationClassLoaderListener> listeners	= getClassLoaderLifecycleListeners();
	
				// Referenced applications come from the comma-separated descriptor value, e.g.
				// "common,util" becomes two names; with no value the array is empty.
				appToStaging.loaderElements	= new ClassLoaderElementsForCreation(conf.getName(), configuredClasspath.toArray( new URL[configuredClasspath.size()] ), localAppClasspath.toArray( new URL[localAppClasspath.size()] ), conf.isShared(), listeners.toArray( new ApplicationClassLoaderListener[listeners.size()] ), loaderTarget, StringUtils.hasText( conf.getReferenceApplications() ) ? StringUtils.tokenizeToStringArray(conf.getReferenceApplications(), ",") : new String[0], this.applicationLoader.getInstrument());			
			}
			catch ( Throwable th ) {
				// Throwable is caught, so the InvalidCommandException thrown for a bad format or
				// name is also wrapped into an ApplicationTargetException here.
				this.logger.error("application [{}] resource [{}] deployment is failed.", new Object[] {appToStaging.applicationName, appToStaging.appRoot.getAbsolutePath(), th});
				throw new ApplicationTargetException("application [" + appToStaging.applicationName + "] resource [" + appToStaging.appRoot.getAbsolutePath() + "] deployment is failed.", th);
			}
			finally {
				// The descriptor stream is closed whether or not the request was accepted.
				if ( inStream != null ) {
					try {
						inStream.close();
					} catch (IOException e) {
					}
				}
			}
		}

		List<ClassLoaderElementsForCreation> loaderElements	= new ArrayList<ClassLoaderElementsForCreation>();
		for ( PreDeployApplicationRequest appToStaging : applications ) {
			loaderElements.add(appToStaging.loaderElements );
		}
		
		try {
			// One call asks the manager for staging loaders for the whole batch; the returned refs
			// can include deployed applications that reference the requested ones.
			ClassLoaderRef[] changeTos = this.classLoaderManager.getClassLoaderForMultiStaging(loaderElements.toArray( new ClassLoaderElementsForCreation[loaderElements.size()] ) );

			for ( ClassLoaderRef loaderRef : changeTos ) {
				String appName = loaderRef.getClassLoader().getApplicationName();
				PreDeployApplicationRequest request = requestApplications.get(appName);
				DeployedApplication target = null;
				// A requested application is configured from its new descriptor and source; any
				// other returned loader gets a copy of the deployed application rebuilt with the
				// same configuration, source and target. Names without a deployed application are
				// logged and left out.
				if ( request != null ) {
					target	= (DeployedApplication)ApplicationConfigurationManager.configure(this, request.conf, true, loaderRef);
					target.setApplicationSource( request.applicationSource );
					target.setDeployedTarget( request.loaderTarget );					
					stagingTos.put(target.getApplicationName(), target);
				}
				else {
					DeployedApplication	deployedApp	= this.deployedApplications.get(appName);
					if ( deployedApp != null ) {
						target	= (DeployedApplication)ApplicationConfigurationManager.configure(this, deployedApp.getConfiguration(), true, loaderRef);
						target.setApplicationSource( deployedApp.getApplicationSource() );
						target.setDeployedTarget( deployedApp.getDeployedTarget() );
						stagingTos.put(target.getApplicationName(), target);			
					}
					else {
						this.logger.warn("staging target application [{}] is not deployed.", appName);
					}
				}
			}
		}
		catch ( Throwable th ) {
			this.logger.error("applications [{}] resources [{}] deployment is failed.", new Object[] {requestApplications.keySet(), requestApplications.values(), th});
			throw new ApplicationTargetException("applications [" + requestApplications.keySet() + "] resource [" + requestApplications.values() + "] deployment is failed.", th);
		}

		// From here the batch follows the same prepare, link, instantiate and register steps as
		// predeployApplication, over stagingTos.
		if ( stagingTos != null && stagingTos.size() > 0 ) {
			prepareApplications(stagingTos);
			for ( DeployedApplication application : stagingTos.values() ) {
				List<LightweightApplicationContext>	refCtxs	= new ArrayList<LightweightApplicationContext>();
				ClassLoaderRef[] shRefs = ((ApplicationClassLoader)application.getClassLoaderRef().getClassLoader()).getSharedClassLoaderRefs();
				for ( ClassLoaderRef shRef : shRefs ) {
					String shAppName = shRef.getClassLoader().getApplicationName();
					if ( stagingTos.containsKey(shAppName) ) {
						refCtxs.add( stagingTos.get(shAppName).getLightweightApplicationContext() );
						application.getIommFieldProperties().addReferenceIOmmFieldProperties( stagingTos.get(shAppName).getIommFieldProperties() );
					} else {
						if ( this.deployedApplications.containsKey(shAppName) ) {
							refCtxs.add( this.deployedApplications.get(shAppName).getLightweightApplicationContext() );
							application.getIommFieldProperties().addReferenceIOmmFieldProperties( this.deployedApplications.get(shAppName).getIommFieldProperties() );
						}						
					}
				}
				// postInitialization receives the contexts of referenced applications, taken from
				// stagingTos first and then from the live deployed map.
				try {
					application.getLightweightApplicationContext().postInitialization( refCtxs.toArray( new LightweightApplicationContext[refCtxs.size()] ) );	
				}
				catch ( Throwable th ) {
					this.logger.error("application [{}] postInitialization is failed.", application.getApplicationName(), th);
				}
			}
			
			for ( DeployedApplication application : stagingTos.values() ) {
				try {
					// The same eager or deferred instantiation rule as the single-application path
					// applies here.
					if ( this.batch || !this.applicationLoader.isDeferredInit() ) {
						application.getLightweightApplicationContext().preInstantiate();
					}
					else {
						application.getLightweightApplicationContext().deferredInstantiate(this.deferredTasks, this.deferredInitLock);
					}
					application.resetValidClientPatterns(applyPatterns);
					this.validatingApplications.put(application.getApplicationName(), application);
					application.setStage( ApplicationStage.VALIDATING );
					application.predeployed(this.uuid, this.datasource);
					this.logger.info("current application [{}] is registered for validating.", application.getApplicationName()); 
					stagingApplicationNames.add( application.getApplicationName() );					
				}
				catch ( Throwable th ) {
					this.logger.error("application [{}] preInstantiate is failed.", application.getApplicationName(), th);
					if ( session != null && application != null && StringUtils.hasText( application.getApplicationName() ) && stagingApplicationNames.contains( application.getApplicationName() ) ) {
						stagingApplicationNames.remove( application.getApplicationName() );
					}
					// Removed only if the staged slot still holds this object; the session is then
					// marked for forced invalidation.
					this.validatingApplications.remove( application.getApplicationName(), application );
					application.getLightweightApplicationContext().interruptedDeferredInstantiate();
					session.setForcedInvaliding(true);
				}
			}
		
			try {
				for ( DeployedApplication application : stagingTos.values() ) {
					// Same cache-clearing rule as in predeployApplication: kept only for a
					// non-.par source with lazy init in a non-COLD mode.
					if ( !( this.applicationLoader.isLazyInit() && ApplicationLoadingMode.COLD != this.applicationLoader.getLoadingMode() )
							||
						 ( application.getApplicationSource() != null
								&&
						   StringUtils.hasText( application.getApplicationSource().getFile() ) 
								&&
						   application.getApplicationSource().getFile().endsWith(".par") ) ) {
						try {
							application.getClassLoaderRef().getResourceLoader().clearMetadataReadCache();						
						}
						catch ( Throwable th ) {
						}
					}					
				}
			}
			catch ( Throwable th ) {
			}
		}
		
		return stagingApplicationNames.toArray( new String[stagingApplicationNames.size()] );
	}

	/**
	 * 기존의 predeploy된 application들을 deploy하여 현재 버젼을 교체하도록 한다.
	 * @param applicationNames deploy할 application 이름들의 목록
	 */
	public synchronized void deployPredeployedAppliation(String[] applicationNames) throws InvalidCommandException, ApplicationTargetException {
		// Promotes staged versions to deployed, replacing the current versions. Limited to TEPID
		// mode.
		logger.debug("==============================================");
		logger.debug("deployPredeployedApplication [{}/{}]", applicationNames != null ? applicationNames.length : "null", applicationNames);
		logger.debug("==============================================");
		if ( ApplicationLoadingMode.TEPID != this.applicationLoader.getLoadingMode() ) {
			this.logger.warn("deployPredeployedAppliation command is supported in TEPID loading mode.");
			throw new InvalidCommandException(CommandResponse.INVALID_APPLICATION_LOADINGMODE, "deployPredeployedAppliation command is supported in TEPID loading mode.");
		}		

		DeployedApplication	application	= null; 

		List<ClassLoaderRef>	refsToUse = new ArrayList<ClassLoaderRef>();
		List<ClassLoaderRef>	refsToClear = new ArrayList<ClassLoaderRef>();

		// Validation pass before any change: one name missing from the staged pool throws and
		// nothing is switched. refsToUse collects the staged loaders, refsToClear the loaders of
		// the versions being replaced.
		for( String applicationName : applicationNames ) {
			if ( !this.validatingApplications.containsKey(applicationName) ) {
				this.logger.warn("application [{}] is not found in predeployed application pool", applicationName);
				throw new InvalidCommandException(CommandResponse.APPLICATION_NOTFOUND, "application [" + applicationName + "] is not found in predeployed application pool");
			}
			refsToUse.add( this.validatingApplications.get(applicationName).getClassLoaderRef() );
			if ( this.deployedApplications.containsKey(applicationName) ) {
				refsToClear.add( this.deployedApplications.get(applicationName).getClassLoaderRef() );				
			}
		}

		// The manager switches to the staged loaders before the maps change, so the class loading
		// side is already in place when the new objects become visible.
		this.classLoaderManager.applyClassLoaderForStaging( refsToUse.toArray( new ClassLoaderRef[refsToUse.size()] ), refsToClear.toArray( new ClassLoaderRef[refsToClear.size()] ) );

		try {
			publishApplicationDeployStartedEvent( new InstanceEvent(this) );
			for( String applicationName : applicationNames ) {
				// Each staged application is taken out of the staging map, marked EMPLOYED, has
				// its client restriction cleared by the no-argument reset, and is put into the
				// deployed map; put returns the version it replaced.
				application	= this.validatingApplications.remove(applicationName);
				if ( application != null ) {
					
					application.setStage( ApplicationStage.EMPLOYED );
					
					application.resetValidClientPatterns();

					DeployedApplication das	= this.deployedApplications.put(application.getApplicationName(), application);
					
					// The deployed callback runs after the map swap, so lookups can already return
					// the new version while it runs.
					application.deployed(this.uuid, this.datasource);
					
					if ( das != null ) {
						
						// The replaced version is held in referenceKeeper until the whole batch is
						// done, then released in the finally below.
						this.referenceKeeper.add(das);
						// The old version has its deferred work interrupted, is marked THROWABLE
						// and gets its undeployed callback; destroy() runs in the finally whether
						// or not the callback threw.
						das.getLightweightApplicationContext().interruptedDeferredInstantiate();
						das.setStage( ApplicationStage.THROWABLE );

						try {
							das.undeployed(this.uuid, this.datasource);
						} catch (Throwable th) {
				            logger.error(th.getMessage(), th);
						}
						finally {
							das.destroy();
						}
						
						// When the staged source lives at a different path than the current one,
						// the staged content is written over the current location so later scans
						// see the new version. Example: current home/app.par, staged
						// /upload/app.par; home/app.par is deleted, the upload copied there, and
						// the application source re-pointed to it.
						File dasSource = new File(das.getApplicationSource().getFile());
						File source = new File(application.getApplicationSource().getFile());
						if(dasSource.exists() && source.exists() && !source.equals(dasSource)){
							// The lock file is named "." plus the application name plus "_lock" in
							// the application home; a FileLock on it excludes other JVMs locking
							// the same file while the source is replaced.
							File lockFile = new File(this.appHome, "."+ application.getApplicationName() + "_lock");
	                        try {
	                            logger.debug("Lock File Path [{}]", lockFile.getCanonicalPath());
	                        } catch (IOException e1) {
	                            e1.printStackTrace();
	                        }
	                        
							RandomAccessFile raFile = null;
							FileChannel channel = null;
							FileLock flock = null;
							
							// The system property bxm.system.use.deploy.file.lock defaults to
							// "true"; "false" skips locking and replaces the source directly.
							boolean useDeployFileLock = Boolean.parseBoolean(System.getProperty("bxm.system.use.deploy.file.lock", "true"));
							try {
							    if(useDeployFileLock) {
	                                raFile = new RandomAccessFile(lockFile, "rw");
	                                channel = raFile.getChannel();
	                                try {
	                                    // tryLock returns null when another program holds the
	                                    // lock; an exception here is only logged and also leaves
	                                    // flock null.
	                                    flock = channel.tryLock();
					    		    } catch(Throwable e) {
	                                    logger.warn("file lock acquisition failed. ", e);
                                    }
                                    int retryCount = 10;
                                    // Up to 10 retries, each after a 1 second sleep, so a held
                                    // lock delays the deploy by about 10 seconds before giving up.
                                    // An exception on the last retry is rethrown and becomes an
                                    // ApplicationTargetException below.
                                    if (flock == null) {
	                                    for (int i = 0; i < retryCount; i++) {
	                                        logger.debug("Lock file acquisition is failed. Lock File Path [{}]", lockFile.getCanonicalPath());
	                                        try {
	                                            Thread.sleep(1000);
	                                        } catch(Throwable e) {
	                                            logger.warn("file lock acquisition failed. interrupted.", e);
	                                        }
	                                        try {
	                                            flock = channel.tryLock();
	                                        } catch (Throwable e) {
	                                            logger.warn("file lock acquisition failed. count [{}]", i, e);
	                                            if(i == retryCount-1){
	                                                throw e;
	                                            }
	                                        }
	                                        if (flock != null) {
	                                            break;
	                                        }
	                                    }
                                    }
                                }
                                else {

                                    logger
                                    	    .info(
                                    		    "Application({})'s lock file is not created, ENV : bxm.system.use.deploy.file.lock [{}]. ",
                                    		    application.getApplicationName(),
                                    		    useDeployFileLock);

                                }

                                // Locking was wanted but never obtained: the files are not copied,
                                // and the application source is only pointed at its usual name in
                                // the current folder, e.g. home/app.par or home/app, whatever that
                                // holds.
                                if (useDeployFileLock && flock == null) {
	                                if(source.isFile()){
	                                    application.setApplicationSource(new File(dasSource.getParentFile(), application.getApplicationName()+".par").toURI().toURL());
	                                } else if(source.isDirectory()){
	                                    application.setApplicationSource(new File(dasSource.getParentFile(), application.getApplicationName()).toURI().toURL());
	                                }
                                } else {
                                    // The lock is held or locking is off: the current source is
                                    // deleted and replaced with the staged content.
                                    ResourceUtils.deleteFile(dasSource);
                                    
									if (source.isFile()) {
										File nSource = new File(dasSource.getParentFile(), application.getApplicationName()+".par");
										// A .par is copied as one file into the current folder
										// under the application name plus ".par".
										ResourceUtils.copyStream(new FileInputStream(source), new FileOutputStream(nSource));
										logger.debug("par archive is replaced.");
										application.setApplicationSource(nSource.toURI().toURL());
									} else if (source.isDirectory()) {
										File nSource = new File(dasSource.getParentFile(), application.getApplicationName());
										// A directory is copied recursively, leaving out files
										// named ".command".
										ResourceUtils.fileCopyRecursively(source, nSource, 
							            		new FilenameFilter() {
							    					@Override
							    					public boolean accept(File dir, String name) {
							    						if(".command".equals(name))
							    							return false;
							    						else
							    							return true;
							    					}
							    				}
							            		, new DefaultResourceErrorHandler(), true);
										logger.debug("directory is replaced.");
										application.setApplicationSource(nSource.toURI().toURL());
                                    }
                                }
								} catch(Throwable e) {
	                                logger.error("replace par archive failed.", e);
									throw new ApplicationTargetException(e.getMessage(), e);
								}
								finally{
									// Only when the lock was obtained is it released and the lock
									// file deleted; a failure here is rethrown as
									// ApplicationTargetException. Without the lock the channel and
									// file are closed quietly and the lock file stays.
									if(flock != null){
										try{
											flock.release();
											if(channel != null){
												channel.close();
											}
											if(raFile != null){
												raFile.close();
											}
											lockFile.delete();
										}catch(Exception e){
	                                        logger.error("replace par archive failed.", e);
                                            throw new ApplicationTargetException(e.getMessage(), e);
                        	            }
                        	        } else {
                        	            if(channel != null){
                                            try{
                                                channel.close();
                                            }catch(Exception e){}
                                        }
                                        if(raFile != null){
                                            try{
                                                raFile.close();
                                            }catch(Exception e){}
										}
									}
								}
							}
						}
				}
			}
		} finally {
			// Retired versions are released even when the promotion failed partway.
			this.referenceKeeper.clear();
		}
		
		publishApplicationDeployCompletedEvent( new InstanceEvent(this) );
		// The completed event is published, then a garbage collection is requested to let the
		// discarded loaders go.
		System.gc();
	}

	/**
	 * 기존의 predeploy된 application들을 deploy하지 않고 predeploy영역을 해제한다.
	 * @param nCreatedApplications 기존에 배포되었던 적이 없는 신규 application들의 이름 집합. clean 수행시 신규로 배포되었던 적이 없는 application의 경우 classloader를 지울 수 있기 때문에 이 정보가 필요하다.
	 * @param applicationNames deploy할 application 이름들의 목록
	 */
	public synchronized void throwawayPredeployedApplication(Set<String> nCreatedApplications, String[] applicationNames) throws InvalidCommandException, ApplicationTargetException {
		if ( ApplicationLoadingMode.TEPID != this.applicationLoader.getLoadingMode() ) {
			this.logger.warn("deployPredeployedAppliation command is supported in TEPID loading mode.");
			throw new InvalidCommandException(CommandResponse.INVALID_APPLICATION_LOADINGMODE, "deployPredeployedAppliation command is supported in TEPID loading mode.");
		}		

		// Validation pass: every name must be staged, or the call throws before anything is
		// cleared.
		for( String applicationName : applicationNames ) {
			if ( !this.validatingApplications.containsKey(applicationName) ) {
				this.logger.warn("application [{}] is not found in predeployed application pool", applicationName);
				throw new InvalidCommandException(CommandResponse.APPLICATION_NOTFOUND, "application [" + applicationName + "] is not found in predeployed application pool");
			}
		}

		List<ClassLoaderRef>	refsToClear = new ArrayList<ClassLoaderRef>();
		for( String applicationName : applicationNames ) {
			DeployedApplication	application	= null;

			if ( ((application = this.validatingApplications.get(applicationName)) != null) ) {
				refsToClear.add( application.getClassLoaderRef() );				
			}
		}

		// The manager discards the staged loaders before the staged applications are destroyed.
		this.classLoaderManager.clearThrowawayedRefs( refsToClear.toArray( new ClassLoaderRef[refsToClear.size()] ) );

		for( String applicationName : applicationNames ) {
			DeployedApplication	application	= null;

			application	= this.validatingApplications.remove(applicationName);
			if ( application != null ) {
				// Names absent from nCreatedApplications had a deployed version before staging:
				// the staged loader is told to keep its files, and the deployed version's loader
				// is marked to delete its files on destroy. Such names must still be in the
				// deployed map, since that entry is dereferenced.
				if ( !nCreatedApplications.contains(applicationName) ) {
					application.getClassLoaderRef().getClassLoader().setDeleteOnDestroy(false);
					this.deployedApplications.get(applicationName).getClassLoaderRef().getClassLoader().setDeleteOnDestroy(true);
				}
				refsToClear.add( application.getClassLoaderRef() );				
				// Queued deferred work of the staged version is interrupted, it is marked
				// THROWABLE, told it was thrown away, and destroyed.
				application.getLightweightApplicationContext().interruptedDeferredInstantiate();

				application.setStage( ApplicationStage.THROWABLE );

				application.throwawayed(this.uuid);

				application.destroy();
				
				this.logger.info("application [{}] is throwawayed permanently.", applicationName);
			}
		}
		
		// 대기중인 deferred 작업을 비운다.
		synchronized (this.deferredTasks) {
			// Empties the deferred queue shared by every deferred instantiation of this instance,
			// not only that of the discarded applications.
			this.deferredTasks.clear();
		}
		
		System.gc();
	}


	/**
	 * 지정된 local 위치에서의 application 정보를 읽어 deploy하여 서비스를 가능하게 만든다.
	 * @param name 배포시 지정할 이름
	 * @param applicationLocation 실제 배포할 application의 위치. 디렉토리 또는 par 파일
	 */
	public synchronized void deployApplication(String name, File applicationLocation) throws InvalidCommandException, ApplicationTargetException {
		// COLD mode: deployApplicationInternal only returns an application parked by
		// undeployApplication, and it is put back as it stands, with no preparation or
		// instantiation.
		if ( ApplicationLoadingMode.COLD == this.applicationLoader.getLoadingMode() ) {
			Map<String, DeployedApplication>	applications	= deployApplicationInternal(name, applicationLocation, false);
			if ( applications == null || applications.size() <= 0 ) {
				throw new ApplicationTargetException("application preparing for deployment is failed.");				
			}
			for ( DeployedApplication application : applications.values() ) {
				// The parked object keeps its contexts; it is marked EMPLOYED, loses its client
				// restriction and goes back into the deployed map before the deployed callback.
				application.setStage( ApplicationStage.EMPLOYED );
				application.resetValidClientPatterns();
				this.deployedApplications.put(application.getApplicationName(), application);
				application.deployed(this.uuid, this.datasource);			
				logger.info("application [{}] is deployed.", application.getApplicationName());
			}
		}
		else {
			
			// HOT and TEPID modes build a new version, which replaces an existing deployment of
			// the same name.
			publishApplicationDeployStartedEvent( new InstanceEvent(this) );
			
			Map<String, DeployedApplication>	applications	= deployApplicationInternal(name, applicationLocation, false);
			if ( applications == null || applications.size() <= 0 ) {
				throw new ApplicationTargetException("application preparing for deployment is failed.");				
			}
			// Parallel preparation of the new application and of deployed applications rebuilt
			// with it.
			prepareApplications(applications);
			for ( DeployedApplication application : applications.values() ) {
				List<LightweightApplicationContext>	refCtxs	= new ArrayList<LightweightApplicationContext>();
				// References are linked from this batch first and then from the live deployed map,
				// as in the other deploy paths.
				ClassLoaderRef[] shRefs = ((ApplicationClassLoader)application.getClassLoaderRef().getClassLoader()).getSharedClassLoaderRefs();
				for ( ClassLoaderRef shRef : shRefs ) {
					String shAppName = shRef.getClassLoader().getApplicationName();
					if ( applications.containsKey(shAppName) ) {
						refCtxs.add( applications.get(shAppName).getLightweightApplicationContext() );
						application.getIommFieldProperties().addReferenceIOmmFieldProperties( applications.get(shAppName).getIommFieldProperties() );
					} else {
						if ( this.deployedApplications.containsKey(shAppName) ) {
							refCtxs.add( this.deployedApplications.get(shAppName).getLightweightApplicationContext() );
							application.getIommFieldProperties().addReferenceIOmmFieldProperties( this.deployedApplications.get(shAppName).getIommFieldProperties() );
						}						
					}
				}
				try {
					application.getLightweightApplicationContext().postInitialization( refCtxs.toArray( new LightweightApplicationContext[refCtxs.size()] ) );	
				}
				catch ( Throwable th ) {
					this.logger.error("application [{}] postInitialization is failed.", new Object[] {application.getApplicationName(), th});
				}
			}
			try {
				for ( DeployedApplication application : applications.values() ) {
					DeployedApplication	das	= null;
					try {
						// Same eager or deferred instantiation rule as the other deploy paths.
						if ( this.batch || !this.applicationLoader.isDeferredInit() ) {
							application.getLightweightApplicationContext().preInstantiate();
						}
						else {
							application.getLightweightApplicationContext().deferredInstantiate(this.deferredTasks, this.deferredInitLock);						
						}
						application.setStage( ApplicationStage.EMPLOYED );
						application.resetValidClientPatterns();
						// The new version is published and the one it replaced, if any, is retired
						// through referenceKeeper, THROWABLE, undeployed and destroy.
						das	= this.deployedApplications.put(application.getApplicationName(), application);
						application.deployed(this.uuid, this.datasource);			
						if ( das != null ) {
							this.referenceKeeper.add(das);
							das.getLightweightApplicationContext().interruptedDeferredInstantiate();
							das.setStage( ApplicationStage.THROWABLE );
							try {
								das.undeployed(this.uuid, this.datasource);
							} catch (Throwable th) {
					            logger.error(th.getMessage(), th);
							}
							finally {
								das.destroy();
							}
						}
						logger.info("application [{}] is deployed.", application.getApplicationName());
					}
					catch ( Throwable th ) {
						// An instantiation failure interrupts the new version's deferred work and
						// is logged, not rethrown.
						application.getLightweightApplicationContext().interruptedDeferredInstantiate();
						this.logger.error("application [{}] preInstantiate is failed.", new Object[] {application.getApplicationName(), th});
					}
				}
			} finally
			{
				try {
					for ( DeployedApplication application : applications.values() ) {
						// Same cache-clearing rule as the other deploy paths; referenceKeeper is
						// released afterwards even on failure.
						if ( !( this.applicationLoader.isLazyInit() && ApplicationLoadingMode.COLD != this.applicationLoader.getLoadingMode() )
								||
							 ( application.getApplicationSource() != null
									&&
							   StringUtils.hasText( application.getApplicationSource().getFile() ) 
									&&
							   application.getApplicationSource().getFile().endsWith(".par") ) ) {
							try {
								application.getClassLoaderRef().getResourceLoader().clearMetadataReadCache();						
							}
							catch ( Throwable th ) {
							}
						}					
					}
				}
				catch ( Throwable th ) {
				}	
				this.referenceKeeper.clear();
			}
			publishApplicationDeployCompletedEvent( new InstanceEvent(this) );
		}
	}


	/**
	 * 현재 배포된 application의 서비스를 중지한다.
	 * @param name 배포 중지할 application의 이름
	 */
	public synchronized void undeployApplication(String name) throws InvalidCommandException, ApplicationTargetException {
		// Refused in auto-deploy mode; undeploy is a command for manually managed instances only.
		if ( this.applicationLoader.isAutodeploy() ) {
			this.logger.warn("application can not be undeployed from command in auto-deploy mode");
			throw new InvalidCommandException(CommandResponse.INVALID_APPLICATION_LOADINGMODE, "application can not be undepoyed from command in auto-deploy mode");
		}

		if ( !this.deployedApplications.containsKey(name) ) {
			throw new InvalidCommandException(CommandResponse.APPLICATION_NOTFOUND, "application [" + name + "] is not found.");
		}
		
		// In HOT and TEPID modes the loader is removed from the manager first; its
		// ApplicationNotFoundException is reported as the shared-application response, and the
		// application stays deployed.
		if ( (ApplicationLoadingMode.HOT == this.applicationLoader.getLoadingMode()) || (ApplicationLoadingMode.TEPID == this.applicationLoader.getLoadingMode()) ) {
			try {
				this.classLoaderManager.removeApplication(name);
			} catch (ApplicationNotFoundException e) {
				throw new InvalidCommandException(CommandResponse.SHAREDAPPLICATION_REFRESH_OR_REMOVE_NOTSUPPORTED, "current application used for shared.");
			}

			this.logger.info("application [{}] will be undeployed permanently.", name);

			// Removed for good: marked THROWABLE, deferred work interrupted, undeployed callback,
			// then destroy even if the callback threw.
			DeployedApplication das	= this.deployedApplications.remove(name);
			if ( das != null ) {
				das.setStage( ApplicationStage.THROWABLE );
				das.getLightweightApplicationContext().interruptedDeferredInstantiate();
				try {
					das.undeployed(this.uuid, this.datasource);
				} catch (Throwable th) {
		            logger.error(th.getMessage(), th);
				}
				finally {
					das.destroy();
				}
				this.logger.info("application [{}] is undeployed permanently.", name);				
			}
		}
		else if ( ApplicationLoadingMode.COLD == this.applicationLoader.getLoadingMode() ) {
			// COLD mode parks the application instead: it is not destroyed and keeps its stage, so
			// deployApplication can put it back. Undeploying an already parked application is
			// rejected.
			if ( this.undeployedApplications.containsKey(name) ) {
				throw new InvalidCommandException(CommandResponse.APPLICATION_ALREADY_UNDEPLOYED, "application [" + name + "] is already undeployed.");
			}
			this.logger.info("application [{}] will be undeployed temporarily.", name);

			DeployedApplication das	= this.deployedApplications.remove(name);
			if ( das != null ) {
				das.getLightweightApplicationContext().interruptedDeferredInstantiate();
				try {
					das.undeployed(this.uuid, this.datasource);
				} catch (Throwable th) {
		            logger.error(th.getMessage(), th);
				}
				this.undeployedApplications.put(das.getApplicationName(), das);
				this.logger.info("application [{}] is undeployed temporarily.", name);
			}
		}
		
		// A garbage collection is requested after either branch.
		System.gc();
	}

	/**
	 * deferred 작업을 비우고 application 자동 배포를 수행한다.
	 */
	public void	run() {
		try {			
			// The scheduled rescan first empties the shared deferred queue, then scans; any
			// Throwable is logged so nothing escapes to the scheduler thread.
			synchronized (this.deferredTasks) {
				this.deferredTasks.clear();
			}
			autoDeployApplicationCandidates();
		}
		catch (Throwable th) {
			logger.error("AutoDeploy Task of [{}/{}] is failed", new Object[] {this.uuid, this.name, th});
		}
	}


	/**
	 * 패키지를 스캔하여 설정된 application을 서비스 가능하게 만든다.
	 * @param applicationLocation 설정된 application의 위치.
	 * @throws ApplicationTargetException 
	 */
	public synchronized void deployApplicationCandicates(File appHome, File applicationLocation) throws ApplicationTargetException {
		// Delegates with no base packages, which ends in the List overload with withDependon
		// false.
		deployApplicationCandicates(appHome, applicationLocation, null);
	}

	/**
	 * 패키지를 스캔하여 설정된 application을 서비스 가능하게 만든다.
	 * @param appHome application을 스캔할 디렉토리. application location include
	 * @param applicationLocation 설정된 application의 위치.
	 * @param basePackages bean candidates scanning 패키지
	 * @throws ApplicationTargetException 
	 */
	public synchronized void deployApplicationCandicates(File appHome, File applicationLocation, List<String> basePackages) throws ApplicationTargetException {
		// The declared List type picks the List<String> overload, not the BasePackageFilter one.
		deployApplicationCandicates(appHome, applicationLocation, basePackages, false);
	}

	/**
	 * 패키지를 스캔하여 설정된 application을 서비스 가능하게 만든다.
	 * @param appHome application을 스캔할 디렉토리. application location include
	 * @param applicationLocation 설정된 application의 위치.
	 * @param basePackageFilters bean candidates scanning 패키지 필터
	 * @param withDependon dependon application 스캔
	 * @throws ApplicationTargetException 
	 */
	public synchronized void deployApplicationCandicates(File appHome, File applicationLocation, Set<BasePackageFilter> basePackageFilters, boolean withDependon) throws ApplicationTargetException {
		// Builds, without publishing, the application at applicationLocation and the applications
		// in appHome it references.
		Map<String, DeployedApplication> deployedApps = prepareDeployedApplications(appHome, applicationLocation);

		Set<String> basePackages = new HashSet<String>();
        PathMatcher		pathMatcher	= new AntPathMatcher();

		// A null filter set is treated as empty, so scanner support filters can still be added
		// below.
		if ( basePackageFilters == null ) {
			basePackageFilters	= new HashSet<BasePackageFilter>();
		}

		Map<String, BasePackageFilter>	scannerSupportBasePackageFilters	= null;
		// Scanner support filters are merged by base package pattern: a caller filter with the
		// same pattern receives the support filter's include and exclude patterns, and support
		// filters left unmatched are added as they are.
		if ( this.scannerSupport != null && (scannerSupportBasePackageFilters = this.scannerSupport.getBasePackagefBasePackageFilters()) != null && (scannerSupportBasePackageFilters.size() > 0) ) {
			for ( BasePackageFilter basePackageFilter : basePackageFilters ) {
				BasePackageFilter scannerSupportBasePackageFilter	= null;
				if ( (scannerSupportBasePackageFilter = scannerSupportBasePackageFilters.remove(basePackageFilter.getBasePackagePattern())) != null ) {
					for ( String includePattern : scannerSupportBasePackageFilter.getIncludeClassNamePatterns() ) {
						basePackageFilter.addIncludeClassNamePattern(includePattern);
					}
					for ( String excludePattern : scannerSupportBasePackageFilter.getExcludeClassNamePatterns() ) {
						basePackageFilter.addExcludeClassNamePattern(excludePattern);
					}
				}
			}
			basePackageFilters.addAll( scannerSupportBasePackageFilters.values() );
		}

		// With withDependon, classes under each filtered base package are found in every built
		// application and loaded with the classes their fields refer to, so those classes are
		// added as bean candidates of the applications that own them.
		if ( withDependon && deployedApps.size() > 0 && basePackageFilters != null ) {
            for ( BasePackageFilter basePackageFilter : basePackageFilters ) {
                String path = "classpath*:" + ClassUtils.convertClassNameToResourcePath( SystemPropertyUtils.resolvePlaceholders( basePackageFilter.getBasePackagePattern(), true) ) + "/" + "**/*.class";
                basePackages.add( basePackageFilter.getBasePackagePattern() );
                try {
                    Set<String> loadedClasses	= new HashSet<String>();
                    for ( DeployedApplication depApp : deployedApps.values() ) {
                        Resource[] resources = depApp.getClassLoaderRef().getResourceLoader().getLocalResources(path);
                        if ( resources != null && resources.length > 0 ) {
                            for ( Resource resource : resources) {
                            	boolean			matched	= false;
                                String checkPath = resource.getURL().toExternalForm();
                                Set<String>	filterPatterns	= basePackageFilter.getIncludeClassNamePatterns();
                                if ( filterPatterns.size() == 0 ) {
                                	matched	= true;
                                }
                                for ( String include : filterPatterns ) {
                                	if ( pathMatcher.match("**/" + include + ".class", checkPath) ) {
                                    	matched	= true;
                                    	break;
                                	}
                                }

                                filterPatterns	= basePackageFilter.getExcludeClassNamePatterns();
                                // Excludes are checked only for classes that passed the includes,
                                // and one matching exclude drops the class.
                                if ( matched && filterPatterns.size() > 0 ) {
                                	for ( String exclude : filterPatterns ) {
                                		if ( pathMatcher.match("**/" + exclude + ".class", checkPath) ) {
                                        	matched	= false;
                                        	break;
                                    	}                                	
                                	}
                                }
                                if ( matched ) {
                                	// loadedClasses is shared across the applications of one
                                	// filter, so a class reached twice is not loaded twice.
                                	loadClassWithDependencies(deployedApps, resource, depApp.getClassLoaderRef(), loadedClasses);                                	
                                }
                            }
                        }
                    }
                }
                catch ( Throwable th ) {
                    logger.error("creation basepackage set for auto-find dependon packages is failed.", th);
                }
            }
		}

		// Nothing was built, so no deploy events are published.
		if ( deployedApps.size() <= 0 ) {
			return;
		}

		List<String> packages	= new ArrayList<String>();
		// The base packages handed to preparation are only the filter patterns collected in the
		// withDependon branch; without it an empty list is passed, not null.
		packages.addAll(basePackages);

		publishApplicationDeployStartedEvent( new InstanceEvent(this) );
		
		// Preparation runs in parallel, then deployPreparedApplications links, instantiates and
		// publishes.
		prepareApplications(deployedApps, packages);
		deployPreparedApplications(deployedApps);
		
		publishApplicationDeployCompletedEvent( new InstanceEvent(this) );
	}
	
	/**
	 * 패키지를 스캔하여 설정된 application을 서비스 가능하게 만든다.
	 * @param appHome application을 스캔할 디렉토리. application location include
	 * @param applicationLocation 설정된 application의 위치.
	 * @param basePackages bean candidates scanning 패키지
	 * @param withDependon dependon application 스캔
	 * @throws ApplicationTargetException 
	 */
	public synchronized void deployApplicationCandicates(File appHome, File applicationLocation, List<String> basePackages, boolean withDependon) throws ApplicationTargetException {
		// Same flow as the filter overload, but every class under each base package is loaded with
		// its dependencies, and basePackages is handed to preparation as given, null included.
		Map<String, DeployedApplication> deployedApps = prepareDeployedApplications(appHome, applicationLocation);

		if ( withDependon && deployedApps.size() > 0 && basePackages != null ) {
            for ( String basePackage : basePackages ) {
                String path = "classpath*:" + ClassUtils.convertClassNameToResourcePath( SystemPropertyUtils.resolvePlaceholders( basePackage, true) ) + "/" + "**/*.class";
                try {
                    Set<String> loadedClasses	= new HashSet<String>();
                    for ( DeployedApplication depApp : deployedApps.values() ) {
                        Resource[] resources = depApp.getClassLoaderRef().getResourceLoader().getLocalResources(path);
                        if ( resources != null && resources.length > 0 ) {
                            for ( Resource resource : resources) {
                            	loadClassWithDependencies(deployedApps, resource, depApp.getClassLoaderRef(), loadedClasses);
                            }
                        }
                    }
                }
                catch ( Throwable th ) {
                    logger.error("creation basepackage set for auto-find dependon packages is failed.", th);
                }
            }
		}

		if ( deployedApps.size() <= 0 ) {
			return;
		}

		publishApplicationDeployStartedEvent( new InstanceEvent(this) );
		
		prepareApplications(deployedApps, basePackages);
		deployPreparedApplications(deployedApps);

		publishApplicationDeployCompletedEvent( new InstanceEvent(this) );
	}
	
	private Map<String, DeployedApplication> prepareDeployedApplications(File appHome, File applicationLocation) throws ApplicationTargetException {
		// Both locations must exist; otherwise nothing is built and the call throws.
		if ( appHome == null || !appHome.exists() || applicationLocation == null || !applicationLocation.exists() ) {
			this.logger.error("can not deployApplicationCandicates using application [{}] of application home [{}].", appHome, applicationLocation);
			throw new ApplicationTargetException("application preparing for deployment is failed. ");
		}

		Map<String, DeployedApplication> deployedApps = new HashMap<String, DeployedApplication>();

		File			metaFile	= null;
		InputStream		metaStream	= null;

		URL				applicationSource	= null;

		// A directory counts as an application when it holds the descriptor; the File variant of
		// the parser returns null on any error, which ends in the exception below.
		if ( applicationLocation.isDirectory() && ((metaFile = new File(applicationLocation, DeployedApplicationModel.APPLICATION_DD_FILE)).exists()) ) {
			try {
				applicationSource	= applicationLocation.toURI().toURL();

				BxmApplication		conf	= marshallApplicationDescriptor(metaFile);
				if ( conf != null ) {
					if ( this.logger.isDebugEnabled() ) {
						this.logger.debug("autoDeployApplication using [{}].", metaFile.getAbsolutePath());
					}
					// newApplication registers the loader; the result holds this application and
					// any deployed applications rebuilt with it.
					Map<String, DeployedApplication>	depapps = newApplication(applicationLocation, conf, applicationSource);
					if ( depapps != null && depapps.size() > 0 ) {
						for ( DeployedApplication depapp : depapps.values() ) {
							deployedApps.put( depapp.getApplicationName(), depapp );
						}
					}					
					
					// The other applications in the home, this location excluded, are candidates;
					// checkReferenceApplications collects those referenced directly or through
					// other references.
					Map<BxmApplication, File>	candidateConfs	= loadApplicationConfs(appHome, applicationLocation);
					Set<BxmApplication>	toDeployConfs	= new HashSet<BxmApplication>();
					Map<String, BxmApplication>	checkTos	= new HashMap<String, BxmApplication>();
					for ( BxmApplication cconf : candidateConfs.keySet() ) {
						checkTos.put(cconf.getName(), cconf);
					}
					checkReferenceApplications(conf, checkTos, toDeployConfs);
					
					File	target	= null;
					for ( BxmApplication bxmApplication : toDeployConfs ) {
						// An application already built, for example as a dependant rebuilt by
						// newApplication, is not built a second time.
						if ( deployedApps.containsKey( bxmApplication.getName() )  ) {
							continue;
						}
						// A referenced application must be a directory or a .par file to be built.
						if ( (target = candidateConfs.get(bxmApplication)) != null
								&&
							 (
									 (target.isDirectory())
									 	||
									 (target.isFile() && target.getName().endsWith(".par"))
							  ) ) {
							// The previous result was already copied into deployedApps, so
							// clearing it before reassigning loses nothing.
							depapps.clear();
							depapps = newApplication(target, bxmApplication, target.toURI().toURL());
							if ( depapps != null && depapps.size() > 0 ) {
								for ( DeployedApplication depapp : depapps.values() ) {
									deployedApps.put( depapp.getApplicationName(), depapp );
								}
							}
						}
					}
				}
				else {
					throw new ApplicationTargetException("application preparing for deployment is failed. ");
				}
			}
			catch ( Exception e ) {
				this.logger.error("deployment using application [{}] of application home [{}] is failed.", new Object[] {applicationLocation, appHome, e});
				throw new ApplicationTargetException("application preparing for deployment is failed. ", e);
			}
		}
		else if ( applicationLocation.isFile() && applicationLocation.getName().endsWith(".par") ) {
			try {
				applicationSource	= applicationLocation.toURI().toURL();

				// For a .par the descriptor is read from the archive into memory; an archive
				// without one is rejected.
				metaStream	= findApplicationConfigurationFromArchive(applicationLocation);
				if ( metaStream == null ) {
					this.logger.error("deployment using application [{}] of application home [{}] is failed. application meta-file not found.", new Object[] {applicationLocation, appHome});
					throw new ApplicationTargetException("application preparing for deployment is failed. ");
				}
				
				// In this branch a descriptor that parses to null adds nothing, so the method
				// returns an empty map and the callers return without deploying.
				BxmApplication		conf	= marshallApplicationDescriptor(metaStream);
				if ( conf != null ) {
					Map<String, DeployedApplication>	depapps = newApplication(applicationLocation, conf, applicationSource);
					if ( depapps != null && depapps.size() > 0 ) {
						for ( DeployedApplication depapp : depapps.values() ) {
							deployedApps.put( depapp.getApplicationName(), depapp );
						}
					}					
					
					Map<BxmApplication, File>	candidateConfs	= loadApplicationConfs(appHome, applicationLocation);
					Set<BxmApplication>	toDeployConfs	= new HashSet<BxmApplication>();
					Map<String, BxmApplication>	checkTos	= new HashMap<String, BxmApplication>();
					for ( BxmApplication cconf : candidateConfs.keySet() ) {
						checkTos.put(cconf.getName(), cconf);
					}
					checkReferenceApplications(conf, checkTos, toDeployConfs);
					
					File	target	= null;
					for ( BxmApplication bxmApplication : toDeployConfs ) {
						if ( deployedApps.containsKey( bxmApplication.getName() )  ) {
							continue;
						}
						if ( (target = candidateConfs.get(bxmApplication)) != null
								&&
							 (
									 (target.isDirectory())
									 	||
									 (target.isFile() && target.getName().endsWith(".par"))
							  ) ) {
							depapps.clear();
							depapps = newApplication(target, bxmApplication, target.toURI().toURL());
							if ( depapps != null && depapps.size() > 0 ) {
								for ( DeployedApplication depapp : depapps.values() ) {
									deployedApps.put( depapp.getApplicationName(), depapp );
								}
							}
						}
					}
				}
			}
			catch ( Exception e ) {
				this.logger.error("deployment using application [{}] of application home [{}] is failed.", new Object[] {applicationLocation, appHome, e});
				throw new ApplicationTargetException("application preparing for deployment is failed. ", e);
			}
			finally {
				if ( metaStream != null ) {
					try {
						metaStream.close();
					}
					catch ( Throwable th ) {	
					}
				}					
			}
		}
		else {
			this.logger.error("deployment using application [{}] of application home [{}] is failed.", new Object[] {applicationLocation, appHome});
			throw new ApplicationTargetException("application preparing for deployment is failed. ");				
		}

		return deployedApps;
	}

	private void loadClassWithDependencies(Map<String, DeployedApplication> deployedApps, Resource resource, ClassLoaderRef loaderRef, Set<String> loadedClasses) throws Exception {
	    MetadataReader reader = null;
	    try {
	        // The metadata reader comes from the loader that found the resource; without one the
	        // resource is skipped.
	        reader	= loaderRef.getResourceLoader().getMetadataReader(resource);
	        if ( reader == null ) {
	            return;
	        }
	        String appname = loaderRef.getClassLoader().getApplicationName();
	        
	        // The resource is added as a bean candidate to the built application that owns the
	        // loader, before the duplicate check below.
	        Application resholder = deployedApps.get(appname);
	        if (resholder != null) {
	            resholder.addBeanCandidateResource(resource);
	            logger.debug("appended {} to {}", resource.getFileName(), appname);
	        }
	                        
	        String className	= reader.getClassMetadata().getClassName();
	        // loadedClasses stops recursion on reference cycles. Example: A has a field of type B
	        // and B one of type A; A is recorded, B is visited and recorded, and B's field leads
	        // back to A, which returns here.
	        if (loadedClasses.contains(className)) {
	            return;
	        }
	        
            //클래스로 로딩한다.
            Class<?> loadedClass = loaderRef.getClassLoader().loadClass(className);
                            
            // The class is recorded only after it loaded, so a class that fails to load can be
            // tried again from another field.
            loadedClasses.add(className);
                        
            //루프를 돌면서 필드 목록을 읽어들인다.
            Field[] fields = loadedClass.getDeclaredFields();
                            
            // getDeclaredFields covers the fields declared by this class, not those inherited from
            // superclasses.
            for (Field field : fields) {                                
                //기본형이거나 wrapper 객체이면 건너뛴다.
                if (ClassUtils.isPrimitiveOrWrapper(field.getType())) {
                    continue;
                }
                                    
                //java.* , sun.* , javax.* , org.* 타입은 탐색에서 제외
                String fieldTypeName	= field.getType().getName();
                // Types from the java., sun., javax. and org. namespaces are not followed.
                if ( fieldTypeName.startsWith("java.") || fieldTypeName.startsWith("sun.") || fieldTypeName.startsWith("javax.") || fieldTypeName.startsWith("org.")) {
                    continue;
                }
                                    
                //클래스 리소스명을 구한다.
                String resName = ClassUtils.convertClassNameToResourcePath(fieldTypeName) + ".class";
                                        
                //해당 리소스를 포함하고 있는 client 어플리케이션을 확인한다.
                for (DeployedApplication depApp : deployedApps.values()) {
                    // The first built application whose loader finds the field type's class file
                    // owns it, and the search recurses with that loader.
                    AbstractApplicationClassLoader appLoader = depApp.getClassLoaderRef().getClassLoader();
                                                        
                    //해당 리소스가 로딩가능한지 확인한다.
                    URL resUrl = appLoader.getApplicationResource(resName);
                                                        
                    //해당 리소스를 찾았다면 디펜던시 리소스를 찾는 작업을 재귀로 수행한다.
                    if (resUrl != null) {
                        loadClassWithDependencies(deployedApps, new URLResource(resUrl), depApp.getClassLoaderRef() , loadedClasses);
                        break;
                    }
                }

                // Scanner support can name extra classes for a field type; each non-blank name
                // that differs from the field type is resolved the same way.
                String[] additionalClassNames	= (this.scannerSupport != null) ? this.scannerSupport.additionalCandidateClassNames(fieldTypeName) : new String[0];
                for ( String additionalClassName : additionalClassNames ) {
                	if ( StringUtils.hasText(additionalClassName)
                        	&&
                       !additionalClassName.equals(field.getType().getName()) ) {
                		this.logger.debug("additional class Name is {}/{}", fieldTypeName, additionalClassName);
                    	resName 			= ClassUtils.convertClassNameToResourcePath(additionalClassName) + ".class";
                    	for (DeployedApplication depApp : deployedApps.values()) {
                    		AbstractApplicationClassLoader appLoader = depApp.getClassLoaderRef().getClassLoader();
                                   
                    		//해당 리소스가 로딩가능한지 확인한다.
                    		URL resUrl = appLoader.getApplicationResource(resName);
                                   
                    		//해당 리소스를 찾았다면 디펜던시 리소스를 찾는 작업을 재귀로 수행한다.
                    		if (resUrl != null) {
                    			loadClassWithDependencies(deployedApps, new URLResource(resUrl), depApp.getClassLoaderRef() , loadedClasses);
                    			break;
                    		}
                    	}
                    }
                }
            }
	    }
	    catch ( Throwable th ) {
	    	// Any failure is logged as a warning and returns, so the caller moves on to the next
	    	// resource.
	    	this.logger.warn(th.getMessage(), th);
	    }
	}
	
	private void deployPreparedApplications(Map<String, DeployedApplication> deployedApps) {
		// First pass links every application before any is instantiated, so referenced contexts
		// are post-initialized before instantiation starts. References come from this batch first,
		// then from the live deployed map.
		for ( DeployedApplication application : deployedApps.values() ) {
			List<LightweightApplicationContext>	refCtxs	= new ArrayList<LightweightApplicationContext>();
			ClassLoaderRef[] shRefs = ((ApplicationClassLoader)application.getClassLoaderRef().getClassLoader()).getSharedClassLoaderRefs();
			for ( ClassLoaderRef shRef : shRefs ) {
				String shAppName = shRef.getClassLoader().getApplicationName();
				if ( deployedApps.containsKey(shAppName) ) {
					refCtxs.add( deployedApps.get(shAppName).getLightweightApplicationContext() );
					application.getIommFieldProperties().addReferenceIOmmFieldProperties(  deployedApps.get(shAppName).getIommFieldProperties() );
				} else {
					if ( this.deployedApplications.containsKey(shAppName) ) {
						refCtxs.add( this.deployedApplications.get(shAppName).getLightweightApplicationContext() );
						application.getIommFieldProperties().addReferenceIOmmFieldProperties( this.deployedApplications.get(shAppName).getIommFieldProperties() );
					}						
				}
			}
			try {
				application.getLightweightApplicationContext().postInitialization( refCtxs.toArray( new LightweightApplicationContext[refCtxs.size()] ) );	
			}
			catch ( Throwable th ) {
				this.logger.error("application [{}] postInitialization is failed.", new Object[] {application.getApplicationName(), th});
			}
		}
		try {
			for ( DeployedApplication application : deployedApps.values() ) {
				DeployedApplication	das	= null;
				try {
					// Eager creation in a batch container or without deferred init, otherwise
					// creation tasks are queued on the shared deferred queue.
					if ( this.batch || !this.applicationLoader.isDeferredInit() ) {
						application.getLightweightApplicationContext().preInstantiate();
					}
					else {
						application.getLightweightApplicationContext().deferredInstantiate(this.deferredTasks, this.deferredInitLock);						
					}
					
					application.setStage( ApplicationStage.EMPLOYED );
					// put returns the version being replaced; das stays null when the failure came
					// before this put.
					das	= this.deployedApplications.put(application.getApplicationName(), application);
					application.deployed(this.uuid, this.datasource);			
					
					// With nouseSnapshot the loader's target is the application's own location
					// (see createLoaderTagetForApplication), so the loader is told not to delete
					// it on destroy.
					if ( this.applicationLoader.isNouseSnapshot() ) {
						application.getClassLoaderRef().getClassLoader().setDeleteOnDestroy(false);
					}
				}
				catch ( Throwable th ) {
					application.getLightweightApplicationContext().interruptedDeferredInstantiate();
					this.logger.error("application [{}] preInstantiate is failed.", new Object[] {application.getApplicationName(), th});
				}
				finally {
					logger.info("appliaction [{}] is deployed.", application.getApplicationName());						
					// A replaced version is retired here whether or not the new version's later
					// steps succeeded, as long as the put ran.
					if ( das != null ) {
						this.referenceKeeper.add(das);
						das.getLightweightApplicationContext().interruptedDeferredInstantiate();
						das.setStage( ApplicationStage.THROWABLE );
						try {
							das.undeployed(this.uuid, this.datasource);
						} catch (Throwable th) {
			                logger.error(th.getMessage(), th);
						}
						finally {
							das.destroy();
						}
					}					
				}
			}
		} finally
		{
			try {
				for ( DeployedApplication application : deployedApps.values() ) {
					// Same cache-clearing rule as the other deploy paths; referenceKeeper is
					// released afterwards.
					if ( !( this.applicationLoader.isLazyInit() && ApplicationLoadingMode.COLD != this.applicationLoader.getLoadingMode() )
							||
						 ( application.getApplicationSource() != null
								&&
						   StringUtils.hasText( application.getApplicationSource().getFile() ) 
								&&
						   application.getApplicationSource().getFile().endsWith(".par") ) ) {
						try {
							application.getClassLoaderRef().getResourceLoader().clearMetadataReadCache();						
						}
						catch ( Throwable th ) {
						}
					}					
				}
			}
			catch ( Throwable th ) {
			}	
			this.referenceKeeper.clear();
		}
	}
	
	/**
	 * application home으로 지정된 디렉토리를 스캔하여 배포 가능한 application을 배포하도록 한다.
	 */
	private synchronized void autoDeployApplicationCandidates() {
		// Without an application home, as in a batch container, there is nothing to scan.
		if ( this.appHome == null ) {
			return;
		}

		// An empty or null target set means every application found is deployed; otherwise only
		// the named ones.
		Set<String> targetApplications = this.applicationLoader.getTargetApplications();
		
		long			now	= System.currentTimeMillis();

		File[]			entries	= this.appHome.listFiles();
		Map<String, DeployedApplication>		toDeployApps	= new HashMap<String, DeployedApplication>();
		for ( File entry : entries ) {
			if ( entry.getName().toLowerCase().endsWith(".svn") ) {
				continue;
			}
			// A directory "x" is ignored when "x.par" exists beside it, so the archive takes
			// precedence.
			File	parFile	= new File(this.appHome.getAbsolutePath() + File.separator + entry.getName() + ".par");

			File					metaFile	= null;
			InputStream		metaStream	= null;

			URL				applicationSource	= null;

			if ( entry.isDirectory() && entry.getName().equals("_extracted_") ) {
				continue;
			}
			if ( entry.isDirectory() && ((metaFile = new File(entry, DeployedApplicationModel.APPLICATION_DD_FILE)).exists()) && !parFile.exists() ) {
				File			commandFile	= new File(entry, DeployedApplicationModel.COMMAND_FILE);

				try {
					applicationSource	= entry.toURI().toURL();

					// A directory is redeployed when its command file is new or newer than
					// recorded, or its descriptor is new or newer. Example: recorded 1000 and
					// descriptor now 2000 leads to a redeploy; both unchanged skips it. Changes to
					// class files alone do not trigger a redeploy.
					boolean		canAutoDeploy	= false;
					if ( commandFile.exists() ) {
						if ( !this.commandModTimes.containsKey(applicationSource) ) {
							canAutoDeploy	= true;
						}
						else if ( this.commandModTimes.get(applicationSource).longValue() < commandFile.lastModified() ) {
							canAutoDeploy	= true;							
						}
					}

					if ( !this.dirModTimes.containsKey(applicationSource) ) {
						canAutoDeploy	= true;											
					}
					else if ( this.dirModTimes.get(applicationSource).longValue() < metaFile.lastModified() ) {
						canAutoDeploy	= true;
					}

					if ( !canAutoDeploy ) {
						continue;
					}
					
					BxmApplication		conf	= marshallApplicationDescriptor(metaFile);
					if ( conf != null ) {
						// Batch-type applications are left out unless the instance runs as a batch
						// container.
						if ( !this.batch && ApplicationType.BATCH == conf.getType() ) {
							continue;
						}	
						
						if (!(CollectionUtils.isEmpty(targetApplications) || targetApplications.contains(conf.getName()))) {
							continue;
						}
						
						// When this name was already built in this scan, for instance as a
						// dependant rebuilt by an earlier entry, the files are copied into that
						// loader's folder and its finder replaced instead of creating another
						// loader.
						if ( toDeployApps.containsKey( conf.getName() )  ) {
							this.logger.debug("refreshApplicationSourceForLoader using [{}].", entry);
							refreshApplicationSourceForLoader(entry, conf, applicationSource, toDeployApps.get( conf.getName() ).getClassLoaderRef().getClassLoader() , this.applicationLoader.isUseLastmodifiedCache());
						} else {	
							if ( this.logger.isDebugEnabled() ) {
								this.logger.debug("autoDeployApplication using [{}].", metaFile.getAbsolutePath());
							}
							// autoDeployApplication chooses between a new deployment and a refresh
							// of the deployed one.
							Map<String, DeployedApplication>	depapps = autoDeployApplication(applicationSource, conf, entry);
							if ( depapps != null && depapps.size() > 0 ) {
								for ( DeployedApplication depapp : depapps.values() ) {
									toDeployApps.put( depapp.getApplicationName(), depapp );
								}
							}
						}
					}
				}
				catch ( Exception e ) {
					this.logger.warn(e.getMessage(), e);
				}
				finally {
					// Timestamps are recorded in finally, so they are also stored when the entry
					// was skipped by type or target filter or failed to deploy; such an entry is
					// tried again only after its descriptor or command file changes.
					if ( applicationSource != null ) {
						this.dirModTimes.put(applicationSource, metaFile.lastModified());
						if ( commandFile.exists() ) {
							this.commandModTimes.put(applicationSource, commandFile.lastModified());
						}
					}
				}
			}
			else if ( entry.isFile() && entry.getName().endsWith(".par") ) {
				try {
					applicationSource	= entry.toURI().toURL();

					// A .par is skipped unless its modification time is later than the one
					// recorded.
					if ( this.jarModTimes.containsKey(applicationSource) && this.jarModTimes.get(applicationSource).longValue() >= entry.lastModified() ) {
						continue;
					}

					metaStream	= findApplicationConfigurationFromArchive(entry);
					if ( metaStream == null ) {
						continue;
					}

					BxmApplication		conf	= marshallApplicationDescriptor(metaStream);
					if ( conf == null ) {
						continue;
					}
					
					if ( !this.batch && ApplicationType.BATCH == conf.getType() ) {
						continue;
					}
					
					if (!(CollectionUtils.isEmpty(targetApplications) || targetApplications.contains(conf.getName()))) {
						continue;
					}
					
					if ( toDeployApps.containsKey( conf.getName() )  ) {
						this.logger.debug("refreshApplicationSourceForLoader using [{}].", entry);
						// A .par refresh copies the whole archive, so the last-modified cache is
						// not used.
						refreshApplicationSourceForLoader(entry, conf, applicationSource, toDeployApps.get( conf.getName() ).getClassLoaderRef().getClassLoader() , false);						
					} else {
						this.logger.debug("autoDeployApplication using [{}].", entry);
	
						Map<String, DeployedApplication>	depapps = autoDeployApplication(applicationSource, conf, entry);
						if ( depapps != null && depapps.size() > 0 ) {
							for ( DeployedApplication depapp : depapps.values() ) {
								toDeployApps.put( depapp.getApplicationName(), depapp );
							}
						}											
					}
				}
				catch ( Exception e ) {
					this.logger.warn(e.getMessage(), e);
				}
				finally {
					if ( applicationSource != null ) {
						// The archive's time is recorded even when it was skipped or failed, and
						// the descriptor stream is closed.
						this.jarModTimes.put(applicationSource, entry.lastModified());
					}
					if ( metaStream != null ) {
						try {
							metaStream.close();
						}
						catch ( Throwable th ) {	
						}
					}					
				}
			}
		}
		
		// Nothing changed, so no events are published and no collection is requested.
		if ( toDeployApps.size() <= 0 ) {
			return;
		}
		
		publishApplicationDeployStartedEvent( new InstanceEvent(this) );
		
		// The collected applications are prepared, linked, instantiated and swapped in, with the
		// same steps as deployPreparedApplications except the nouseSnapshot handling.
		prepareApplications(toDeployApps);
		
		for ( DeployedApplication application : toDeployApps.values() ) {
			List<LightweightApplicationContext>	refCtxs	= new ArrayList<LightweightApplicationContext>();
			ClassLoaderRef[] shRefs = ((ApplicationClassLoader)application.getClassLoaderRef().getClassLoader()).getSharedClassLoaderRefs();
			for ( ClassLoaderRef shRef : shRefs ) {
				String shAppName = null;
				shAppName = shRef.getClassLoader().getApplicationName();
				if ( toDeployApps.containsKey(shAppName) ) {
					refCtxs.add( toDeployApps.get(shAppName).getLightweightApplicationContext() );
					application.getIommFieldProperties().addReferenceIOmmFieldProperties( toDeployApps.get(shAppName).getIommFieldProperties() );
				} else {
					if ( this.deployedApplications.containsKey(shAppName) ) {
						refCtxs.add( this.deployedApplications.get(shAppName).getLightweightApplicationContext() );
						application.getIommFieldProperties().addReferenceIOmmFieldProperties( this.deployedApplications.get(shAppName).getIommFieldProperties() );
					}						
				}
			}
			try {
				application.getLightweightApplicationContext().postInitialization( refCtxs.toArray( new LightweightApplicationContext[refCtxs.size()] ) );	
			}
			catch ( Throwable th ) {
				this.logger.error("application [{}] postInitialization is failed.", new Object[] {application.getApplicationName(), th});
			}
		}
		
		try {
			for ( DeployedApplication application : toDeployApps.values() ) {
				DeployedApplication	das	= null;
				try {
					if ( this.batch || !this.applicationLoader.isDeferredInit() ) {
						application.getLightweightApplicationContext().preInstantiate();
					}
					else {
						application.getLightweightApplicationContext().deferredInstantiate(this.deferredTasks, this.deferredInitLock);						
					}
	
					application.setStage( ApplicationStage.EMPLOYED );			
					// The previous version returned here is retired in the finally below.
					das	= this.deployedApplications.put(application.getApplicationName(), application);
					application.deployed(this.uuid, this.datasource);			
				}
				catch ( Throwable th ) {
					application.getLightweightApplicationContext().interruptedDeferredInstantiate();
					this.logger.error("application [{}] preInstantiate is failed.", new Object[] {application.getApplicationName(), th});
				}
				finally {
					logger.info("appliaction [{}/{}] is deployed.", application.getApplicationName(), application.getUUID());
					logger.debug("old application [{}] is detected.", (das != null ? das.getApplicationName() : "null"));
	
					if ( das != null ) {
						this.referenceKeeper.add(das);
						das.getLightweightApplicationContext().interruptedDeferredInstantiate();
						logger.info("application [{}/{}] is undeployed", das.getApplicationName(), das.getUUID());
						das.setStage( ApplicationStage.THROWABLE );
						try {
							das.undeployed(this.uuid, this.datasource);
						} catch (Throwable th) {
				            logger.error(th.getMessage(), th);
						}
						finally {
							das.destroy();
						}
					}					
				}
			}
		} finally
		{
			try {
				for ( DeployedApplication application : toDeployApps.values() ) {
					// Same cache-clearing rule as the other deploy paths; referenceKeeper is
					// released afterwards.
					if ( !( this.applicationLoader.isLazyInit() && ApplicationLoadingMode.COLD != this.applicationLoader.getLoadingMode() )
							||
						 ( application.getApplicationSource() != null
								&&
						   StringUtils.hasText( application.getApplicationSource().getFile() ) 
								&&
						   application.getApplicationSource().getFile().endsWith(".par") ) ) {
						try {
							application.getClassLoaderRef().getResourceLoader().clearMetadataReadCache();						
						}
						catch ( Throwable th ) {
						}
					}					
				}
			}
			catch ( Throwable th ) {
			}	
			this.referenceKeeper.clear();
		}

		if ( toDeployApps != null && toDeployApps.size() > 0 ) {
			logger.info("================================================================");
			// Logs the milliseconds spent since the scan started.
			logger.info("autoDeployApplicationCandidates ended. [{}].", System.currentTimeMillis() - now);
		}
		
		publishApplicationDeployCompletedEvent( new InstanceEvent(this) );

		System.gc();
	}


	/**
	 * 지정된 디렉토리에서 자동 스캔을 통해 발견된 application을 deploy한다.
	 * @param applicationSource 지정된 application의 location
	 * @param conf 지정된 application의 구성 정보
	 * @param applicationLocation 지정된 application의 위치
	 */
	private Map<String, DeployedApplication> autoDeployApplication(URL applicationSource, BxmApplication conf, File applicationLocation) throws Exception {
		try {
			// An application already deployed is refreshed only in HOT mode; other modes return
			// null and keep the current version.
			if ( this.deployedApplications.containsKey(conf.getName()) ) {
				if ( ApplicationLoadingMode.HOT != this.applicationLoader.getLoadingMode() ) {
					return null;
				}

				// The same name found at a different source is reported as a duplicate and
				// ignored, e.g. directories "a" and "b" whose descriptors both name "order".
				if ( !this.deployedApplications.get(conf.getName()).getApplicationSource().equals(applicationSource) ) {
					this.logger.warn("duplicated applications are located in application home");
					return null;
				}
			}
			DeployedApplication	das	= null;
			if ( (das = this.deployedApplications.get(conf.getName())) != null ) {
				// A refresh interrupts the old version's deferred work and passes its loader, so
				// its folder can be reused when the last-modified cache is on.
				das.getLightweightApplicationContext().interruptedDeferredInstantiate();
				return refreshApplication(applicationLocation, conf, applicationSource, das.getClassLoaderRef().getClassLoader(), this.applicationLoader.isUseLastmodifiedCache());
			} else {
				return newApplication(applicationLocation, conf, applicationSource);
			}
		}
		catch (Exception e) {
			this.logger.warn("application source [{}] in application home deployment failed.", new Object[] {applicationLocation, e});
			// The exception is logged with the location and rethrown; the scan catches it and
			// moves on to the next entry.
			throw e;
		}
	}
	
	/**
	 * 지정된 위치의 application을 명령에 의해 배포할 수 있도록 구성한다.
	 * @param name 배포할 application의 이름. descriptor의 이름과 같아야 한다.
	 * @param applicationLocation descriptor를 가진 디렉토리 또는 par 파일
	 * @param staging true이면 아직 manager에 적용되지 않은 staging 용 classloader로 구성한다.
	 * @return the requested application and every deployed application whose class loader was
	 *         rebuilt with it, keyed by name. Publication, stages, events and the retirement of
	 *         replaced instances are left to the callers. Only in COLD mode an application parked
	 *         by undeployApplication is taken back and returned as it is.
	 */
	private Map<String, DeployedApplication> deployApplicationInternal(String name, File applicationLocation, boolean staging) throws InvalidCommandException, ApplicationTargetException {
		URL				applicationSource	= null;
		InputStream		inStream	= null;
		File			metaFile	= null;
		try {
			// Accepted like predeployMultiApplications: a directory containing the descriptor or a
			// .par file holding one.
			if ( applicationLocation != null && applicationLocation.isDirectory() && ((metaFile = new File(applicationLocation, DeployedApplicationModel.APPLICATION_DD_FILE)).exists()) ) {
				applicationSource	= applicationLocation.toURI().toURL();
				inStream	= new FileInputStream(metaFile);
			}
			else if ( applicationLocation != null && applicationLocation.isFile() && applicationLocation.getName().endsWith(".par") ) {
				applicationSource	= applicationLocation.toURI().toURL();
				inStream	= findApplicationConfigurationFromArchive(applicationLocation);
			}
			// Neither accepted form was found, or the archive held no descriptor.
			if ( inStream == null ) {
				throw new InvalidCommandException(CommandResponse.INVALID_APPLICATION_FORMAT, "invalid application format. [" + (applicationLocation != null ? applicationLocation.getAbsolutePath() : null) + "]");
			}

			BxmApplication	conf	= marshallApplicationDescriptor(inStream);
			// A blank name, a descriptor that parsed to null or a name mismatch is reported as an
			// invalid format.
			if ( !StringUtils.hasText(name) || conf == null || !name.equals( conf.getName() ) ) {
				throw new InvalidCommandException(CommandResponse.INVALID_APPLICATION_FORMAT, "request application not same with configured application name");
			}
			this.logger.info("application [{}] resource [{}] will be deployed{}.", new Object[] {name, applicationLocation.getAbsolutePath(), staging ? " for staging" : ""});

			if ( staging ) {
				// Staging rebuilds the loader of a deployed application next to the current one.
				if ( !this.deployedApplications.containsKey(name) ) {
					throw new InvalidCommandException(CommandResponse.APPLICATION_NOTFOUND, "application [" + name + "] is not deployed. only a deployed application can be predeployed.");
				}
				return stagingApplication(applicationLocation, conf, applicationSource);
			}

			if ( ApplicationLoadingMode.COLD == this.applicationLoader.getLoadingMode() ) {
				// COLD mode prepares nothing on deploy, so only an application parked by undeploy
				// can be deployed again.
				DeployedApplication	parked	= this.undeployedApplications.remove(name);
				if ( parked != null ) {
					Map<String, DeployedApplication>	apps	= new HashMap<String, DeployedApplication>();
					apps.put(name, parked);
					return apps;
				}
				// Deployed and not parked gives ALREADY_DEPLOYED; neither deployed nor parked
				// gives DEPLOY_NOTSUPPORTED.
				if ( this.deployedApplications.containsKey(name) ) {
					throw new InvalidCommandException(CommandResponse.APPLICATION_ALREADY_DEPLOYED, "application [" + name + "] is already deployed.");
				}
				throw new InvalidCommandException(CommandResponse.DEPLOY_NOTSUPPORTED, "application [" + name + "] can not be newly deployed from command in COLD loading mode.");
			}

			DeployedApplication	das	= null;
			// HOT and TEPID modes refresh an existing deployment through its loader, or register a
			// new one.
			if ( (das = this.deployedApplications.get(name)) != null ) {
				das.getLightweightApplicationContext().interruptedDeferredInstantiate();
				return refreshApplication(applicationLocation, conf, applicationSource, das.getClassLoaderRef().getClassLoader(), this.applicationLoader.isUseLastmodifiedCache());
			}
			return newApplication(applicationLocation, conf, applicationSource);
		}
		catch ( InvalidCommandException e ) {
			// Command errors pass through unchanged; any other failure is wrapped in
			// ApplicationTargetException.
			this.logger.warn(e.getMessage());
			throw e;
		}
		catch ( Throwable th ) {
			this.logger.error("application [{}] resource [{}] deployment is failed.", new Object[] {name, applicationLocation, th});
			throw new ApplicationTargetException("application [" + name + "] resource [" + applicationLocation + "] deployment is failed.", th);
		}
		finally {
			// The descriptor stream is closed on every outcome.
			if ( inStream != null ) {
				try {
					inStream.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * 지정된 application을 staging 용 classloader로 구성한다.
	 * @param applicationLocation 지정된 application의 위치
	 * @param conf 지정된 application의 구성 정보
	 * @param applicationSource 지정된 application의 location
	 */
	private Map<String, DeployedApplication> stagingApplication(File applicationLocation, BxmApplication conf, URL applicationSource) throws ApplicationConfigurationException, InvalidCommandException, ApplicationNotFoundException, IOException {
		Map<String, DeployedApplication>	stagingTos	= new HashMap<String, DeployedApplication>();
		List<URL> configuredClasspath	= new ArrayList<URL>();
		configuredClasspath.addAll( this.applicationLoader.getApplicableClasspath() );

		// A fresh snapshot folder is made without a previous loader, so the last-modified cache
		// does not apply to staging.
		File loaderTarget = createLoaderTagetForApplication(conf.getName(), applicationLocation, null, false);
		List<URL> localAppClasspath	= createLocalAppClasspath(loaderTarget);
		configuredClasspath.addAll( localAppClasspath );

		List<ApplicationClassLoaderListener> listeners	= getClassLoaderLifecycleListeners();

		// The manager returns staging loaders for this application and for deployed applications
		// that reference it; they take effect only when deployPredeployedAppliation applies them.
		ClassLoaderRef[] changeTos = this.classLoaderManager.getClassLoaderForStaging(conf.getName(), configuredClasspath.toArray( new URL[configuredClasspath.size()] ), localAppClasspath.toArray( new URL[localAppClasspath.size()] ), conf.isShared(), listeners.toArray( new ApplicationClassLoaderListener[listeners.size()] ), loaderTarget, StringUtils.hasText( conf.getReferenceApplications() ) ? StringUtils.tokenizeToStringArray(conf.getReferenceApplications(), ",") : new String[0], this.applicationLoader.getInstrument());
		for ( ClassLoaderRef loaderRef : changeTos ) {
			String appName = loaderRef.getClassLoader().getApplicationName();
			DeployedApplication target = null;
			// The staged application gets the new descriptor, source and snapshot; dependants are
			// rebuilt from their current configuration, and loaders without a deployed application
			// are logged and left out.
			if ( appName.equals( conf.getName()) ) {
				target	= (DeployedApplication)ApplicationConfigurationManager.configure(this, conf, true, loaderRef);
				target.setApplicationSource(applicationSource);
				target.setDeployedTarget(loaderTarget);				

				stagingTos.put(target.getApplicationName(), target);
			}
			else {
				DeployedApplication	deployedApp	= this.deployedApplications.get(appName);
				if ( deployedApp != null ) {
					target	= (DeployedApplication)ApplicationConfigurationManager.configure(this, deployedApp.getConfiguration(), true, loaderRef);
					target.setApplicationSource( deployedApp.getApplicationSource() );
					target.setDeployedTarget( deployedApp.getDeployedTarget() );

					stagingTos.put(target.getApplicationName(), target);			
				}
				else {
					this.logger.warn("staging target application [{}] is not deployed.", appName);
				}
			}
		}
		
		return stagingTos;
	}

	/**
	 * 지정된 application을 신규로 등록한다.
	 * @param applicationLocation 지정된 application의 위치
	 * @param conf 지정된 application의 구성 정보
	 * @param applicationSource 지정된 application의 location
	 */
	private Map<String, DeployedApplication> newApplication(File applicationLocation, BxmApplication conf, URL applicationSource) throws ApplicationConfigurationException, InvalidCommandException, ApplicationNotFoundException, IOException {
		Map<String, DeployedApplication>	apps	= new HashMap<String, DeployedApplication>();
		
		List<URL> configuredClasspath	= new ArrayList<URL>();
		configuredClasspath.addAll( this.applicationLoader.getApplicableClasspath() );

		// New applications always get a fresh snapshot folder, since no previous loader is passed.
		File loaderTarget = createLoaderTagetForApplication(conf.getName(), applicationLocation, null, false);
		List<URL> localAppClasspath	= createLocalAppClasspath(loaderTarget);
		configuredClasspath.addAll( localAppClasspath );

		List<ApplicationClassLoaderListener> listeners	= getClassLoaderLifecycleListeners();

		// The manager returns the names of the loaders it created or rebuilt; the set removes
		// duplicate names before the objects are configured.
		String[] chTos = this.classLoaderManager.registerApplication(conf.getName(), configuredClasspath.toArray( new URL[configuredClasspath.size()] ), localAppClasspath.toArray( new URL[localAppClasspath.size()] ), conf.isShared(), listeners.toArray( new ApplicationClassLoaderListener[listeners.size()] ), loaderTarget, StringUtils.hasText( conf.getReferenceApplications() ) ? StringUtils.tokenizeToStringArray(conf.getReferenceApplications(), ",") : new String[0], this.applicationLoader.getInstrument());
		Set<String>	changeTos	= new HashSet<String>();
		changeTos.addAll( Arrays.asList(chTos) );
		List<String>	referenceTos = new ArrayList<String>();
		for ( String changeTo : changeTos ) {
			ClassLoaderRef loaderRef = this.classLoaderManager.getClassLoaderFor(changeTo);
			DeployedApplication target = null;
			if ( changeTo.equals( conf.getName()) ) {
				target	= (DeployedApplication)ApplicationConfigurationManager.configure(this, conf, true, loaderRef);
				target.setApplicationSource(applicationSource);
				target.setDeployedTarget(loaderTarget);				
				referenceTos.addAll( Arrays.asList( target.getReferenceApplications() ) );
				apps.put(target.getApplicationName(), target);				
			}
			else {
				// A dependant whose loader was rebuilt gets a new object from its deployed
				// configuration, keeping its source and snapshot folder.
				DeployedApplication	deployedApp	= this.deployedApplications.get(changeTo);
				if ( deployedApp != null ) {
					target	= (DeployedApplication)ApplicationConfigurationManager.configure(this, deployedApp.getConfiguration(), true, loaderRef);
					target.setApplicationSource( deployedApp.getApplicationSource() );
					target.setDeployedTarget( deployedApp.getDeployedTarget() );
					apps.put(target.getApplicationName(), target);			
				}
				else {
					this.logger.warn("refrersh target application[{}] is not deployed.", changeTo);
				}
			}
		}
		
		return apps;
	}

	/**
	 * 이미 배포된 application을 갱신한다.
	 * @param applicationLocation 지정된 application의 위치
	 * @param conf 지정된 application의 구성 정보
	 * @param applicationSource 지정된 application의 location
	 */
	private Map<String, DeployedApplication> refreshApplication(File applicationLocation, BxmApplication conf, URL applicationSource, AbstractApplicationClassLoader loader, boolean useLastmodifiedCache) throws ApplicationConfigurationException, InvalidCommandException, ApplicationNotFoundException, IOException {
		Map<String, DeployedApplication>	refreshTos	= new HashMap<String, DeployedApplication>();

		List<URL> configuredClasspath	= new ArrayList<URL>();
		configuredClasspath.addAll( this.applicationLoader.getApplicableClasspath() );

		// The previous loader and the cache flag are passed, so a directory refresh can reuse the
		// old folder and copy only changed class and dbio files.
		File loaderTarget = createLoaderTagetForApplication(conf.getName(), applicationLocation, loader, useLastmodifiedCache);
		List<URL> localAppClasspath	= createLocalAppClasspath(loaderTarget);
		configuredClasspath.addAll( localAppClasspath );

		List<ApplicationClassLoaderListener> listeners	= getClassLoaderLifecycleListeners();

		// The manager refreshes this application's loader and returns the names of the loaders
		// affected, this one included.
		String[] changeTos = this.classLoaderManager.refreshApplication(conf.getName(), configuredClasspath.toArray( new URL[configuredClasspath.size()] ), localAppClasspath.toArray( new URL[localAppClasspath.size()] ), conf.isShared(), listeners.toArray( new ApplicationClassLoaderListener[listeners.size()] ), loaderTarget, StringUtils.hasText( conf.getReferenceApplications() ) ? StringUtils.tokenizeToStringArray(conf.getReferenceApplications(), ",") : new String[0], this.applicationLoader.getInstrument());
		for ( String changeTo : changeTos ) {
			ClassLoaderRef loaderRef = this.classLoaderManager.getClassLoaderFor(changeTo);
			DeployedApplication target = null;
			// The refreshed application takes the new descriptor; others are rebuilt from their
			// deployed configuration.
			if ( changeTo.equals( conf.getName()) ) {
				target	= (DeployedApplication)ApplicationConfigurationManager.configure(this, conf, true, loaderRef);
				target.setApplicationSource(applicationSource);
				target.setDeployedTarget(loaderTarget);				

				refreshTos.put(target.getApplicationName(), target);
			}
			else {
				DeployedApplication	deployedApp	= this.deployedApplications.get(changeTo);
				if ( deployedApp != null ) {
					target	= (DeployedApplication)ApplicationConfigurationManager.configure(this, deployedApp.getConfiguration(), true, loaderRef);
					target.setApplicationSource( deployedApp.getApplicationSource() );
					target.setDeployedTarget( deployedApp.getDeployedTarget() );

					refreshTos.put(target.getApplicationName(), target);			
				}
				else {
					this.logger.warn("refrersh target application[{}] is not deployed.", changeTo);
				}
			}
		}
		
		return refreshTos;
	}

	private void prepareApplications(Map<String, DeployedApplication> toDeployApps) {
		prepareApplications(toDeployApps, null);
	}
	
	private void prepareApplications(Map<String, DeployedApplication> toDeployApps, List<String> basePackages) {
		ThreadFactory	prepareTaskFactory	= NamedExecutors.namedPrivilegedThreadFactory("autoDeployTask");
		// Thread count is the batch size, capped by the init limit on the first preparation and by
		// the proc limit afterwards; a limit of 0 or less means no cap. Example: 12 applications
		// with init limit 4 gives 4 threads. The map must not be empty, since a fixed pool of zero
		// threads is rejected.
		int parallels	= toDeployApps.size();
		if ( !this.initDeployed ) {
			parallels = (this.applicationLoader.getDeployerInitLimit() > 0 && parallels > this.applicationLoader.getDeployerInitLimit()) ? this.applicationLoader.getDeployerInitLimit() : parallels;  
		}
		else {
			parallels = (this.applicationLoader.getDeployerProcLimit() > 0 && parallels > this.applicationLoader.getDeployerProcLimit()) ? this.applicationLoader.getDeployerProcLimit() : parallels;  
		}
		ExecutorService eservice = Executors.newFixedThreadPool( parallels, prepareTaskFactory );
		try {
			// The start latch holds every task until all are submitted; the finish latch lets this
			// thread wait for all of them.
			final CountDownLatch start = new CountDownLatch(1);
			final CountDownLatch finish	= new CountDownLatch( toDeployApps.size() );
			
			// initializationLock is shared by this batch only, while singletonLock is shared by
			// every batch of this instance.
			final Object	initializationLock	= new Object();

			for ( DeployedApplication application : toDeployApps.values() ) {
				final DeployedApplication	target	= application;
				final ServletContext	targetContext	= this.servletContext;
				final Object	targetLock	= this.singletonLock;
				
				eservice.execute(new Runnable() {
					@Override
					public void run() {
						try {
							start.await();
						}
						catch ( InterruptedException e ) {
							FrameworkInstance.this.logger.error(e.getMessage(), e);
						}
						try {
							ResourceLoader	legacyLoader	= null;
							DeployedApplication	das	= null;
							// In HOT mode outside a batch container, the version being replaced
							// has its deferred work interrupted and its resource loader passed to
							// prepare() as the legacy loader.
							if ( !FrameworkInstance.this.batch && ApplicationLoadingMode.HOT == FrameworkInstance.this.applicationLoader.getLoadingMode() && ((das = FrameworkInstance.this.deployedApplications.get( target.getApplicationName() )) != null) ) {
								das.getLightweightApplicationContext().interruptedDeferredInstantiate();
								legacyLoader	= das.getClassLoaderRef().getResourceLoader();
							}
	                        target.prepare(FrameworkInstance.this, targetContext, targetLock, initializationLock, legacyLoader, basePackages);
						}
						catch ( Throwable th ) {
							// A failed preparation is logged and not rethrown, so the application
							// still reaches the later linking and instantiation steps.
							FrameworkInstance.this.logger.error("application [{}] preparation is failed.", new Object[] {target.getApplicationName(), th});
						}
						finally {
							// Counting down in finally keeps finish.await() from waiting forever
							// when a preparation throws.
							finish.countDown();
						}
					}
				});
			}
			start.countDown();
	
			try {
				// An interrupted wait is logged and the method returns, possibly before every
				// preparation has finished.
				finish.await();
			}
			catch (InterruptedException e) {
				this.logger.error(e.getMessage(), e);
			}
		}
		finally {
			// After the first batch, later preparations use the proc limit instead of the init
			// limit.
			this.initDeployed = true;
			if ( eservice != null ) {
				// shutdown() lets the pool threads end once their tasks are done.
				eservice.shutdown();
			}
		}
	}

	private Map<BxmApplication, File> loadApplicationConfs(File apphome, File excludeApplicationLocation) {
		Map<BxmApplication, File>	confs	= new HashMap<BxmApplication, File>();

		File[]			entries	= apphome.listFiles();
		for ( File entry : entries ) {
			// The excluded location and ".svn" entries are skipped; a directory needs the
			// descriptor and no same-named .par beside it.
			if ( entry.equals(excludeApplicationLocation) ) {
				continue;
			}
			if ( entry.getName().toLowerCase().endsWith(".svn") ) {
				continue;
			}
			File	parFile	= new File(apphome.getAbsolutePath() + File.separator + entry.getName() + ".par");

			File					metaFile	= null;
			JarFile					parEntry	= null;
			ZipEntry				metaEntry	= null;
			if ( entry.isDirectory() && entry.getName().equals("_extracted_") ) {
				continue;
			}
			if ( entry.isDirectory() && ((metaFile = new File(entry, DeployedApplicationModel.APPLICATION_DD_FILE)).exists()) && !parFile.exists() ) {
				try {
					BxmApplication		conf	= marshallApplicationDescriptor(metaFile);
					if ( conf != null ) {
						confs.put(conf, entry);
					}
				}
				catch ( Exception e ) {
					this.logger.warn(e.getMessage(), e);
				}
			}
			else if ( entry.isFile() && entry.getName().endsWith(".par") ) {
				InputStream		inStream	= null;
				try {
					// Inside a .par the descriptor is looked up by the exact APPLICATION_DD_FILE
					// entry name, while findApplicationConfigurationFromArchive takes the first
					// entry ending with "/bxm-application.xml".
					parEntry	= new JarFile(entry);
					metaEntry	= parEntry.getEntry(DeployedApplicationModel.APPLICATION_DD_FILE);
					if ( metaEntry == null ) {
						// continue still runs the finally below, which closes the stream and the
						// archive.
						continue;
					}
					inStream	= parEntry.getInputStream(metaEntry);
					BxmApplication		conf	= marshallApplicationDescriptor(inStream);
					if ( conf == null ) {
						continue;
					}
					confs.put(conf, entry);
				}
				catch ( Exception e ) {
					this.logger.warn(e.getMessage(), e);
				}
				finally {
					if ( inStream != null ) {
						try {
							inStream.close();
						}
						catch ( Exception e ) {
						}
					}
					if ( parEntry != null ) {
						try {
							parEntry.close();
						}
						catch ( Exception e ) {
						}
					}
				}
			}
		}

		return	confs;
	}

	private InputStream findApplicationConfigurationFromArchive(File archive) throws Exception {
		FileInputStream	fileIn	= new FileInputStream(archive);
		JarInputStream	inStream	= null;
		JarEntry		je	= null;
		try {
			inStream	= new JarInputStream( fileIn );
			while ( true  ) {
				// Running out of entries means the archive has no descriptor, and null is
				// returned.
				if ( (je = inStream.getNextJarEntry()) == null ) {
					return	null;
				}
				// Only a non-directory entry whose name ends with "/bxm-application.xml" matches,
				// e.g. "META-INF/bxm-application.xml"; an entry named "bxm-application.xml" at the
				// root has no slash and does not match.
				if ( (je.isDirectory() || (!je.getName().endsWith("/bxm-application.xml"))) ) {
					continue;
				}
				break;
			}
			ByteArrayOutputStream	bout	= new ByteArrayOutputStream();
			int						bLen	= 0;
			byte[]					record	= new byte[BUFFER_SIZE];
			// The entry is read to its end, -1, into memory, so the archive can be closed before
			// the descriptor is parsed.
			while ( true ) {
				bLen	= inStream.read(record);
				if ( bLen > 0 ) {
					bout.write(record, 0, bLen);
				}
				if ( bLen == -1 ) {
					break;
				}
			}
			bout.flush();
			bout.close();
			return	new ByteArrayInputStream(bout.toByteArray());
		}
		finally {
			// Closing the JarInputStream closes the file stream under it; when the jar stream
			// could not be created, the file stream is closed directly.
			if ( inStream != null ) {
				inStream.close();
			} else {
				fileIn.close();
			}
		}
	}

	/**
	 * application간 reference 구성을 확인한다 
	 * @param toCheck 검사대상 application 구성 객체
	 * @param candidates reference 대상 검색 리스트
	 * @param toDeploys 살제 deploy할 대상. reference application 포함. 재귀호출에 의해 생성된다.
	 */
	private void		checkReferenceApplications(BxmApplication toCheck, Map<String, BxmApplication> candidates, Set<BxmApplication> toDeploys) {
		if ( candidates == null || candidates.size() <= 0 ) {
			return;
		}

		// The references are the comma-separated names in the descriptor; with none set the loop
		// does not run.
		String[] currentRefTos	= StringUtils.hasText( toCheck.getReferenceApplications() ) ? StringUtils.tokenizeToStringArray(toCheck.getReferenceApplications(), ",") : new String[0];
		BxmApplication	refConf	= null;
		for ( String referenceTo : currentRefTos ) {
			if ( candidates.keySet().contains(referenceTo) ) {
				// Each candidate is removed when visited, which ends reference cycles. Example:
				// candidates {B,C}, A refers to "B", B refers to "C,A"; B is taken, then C, and A
				// is not a candidate, giving {B,C}. The candidates map is consumed along the way.
				if ( (refConf = candidates.remove(referenceTo)) != null ) {
					toDeploys.add(refConf);
					checkReferenceApplications(refConf, candidates, toDeploys);
				}
			}
		}
	}

	private File createLoaderTagetForApplication(String applicationName, final File applicationLocation, final AbstractApplicationClassLoader loader, final boolean useLastmodifiedCache) throws IOException {
		logger.trace("===================================================================");
		logger.trace("applicationName [{}], applicationLocation [{}], loader [{}], useLastmodifiedCache [{}]", new Object[] {applicationName, applicationLocation.getCanonicalPath(), loader, useLastmodifiedCache});
		logger.trace("===================================================================");
		// Default snapshot folder is the deploy home plus name_millis_nanos, e.g.
		// "order_<millis>_<nanos>", unique for each call.
		File			loaderTarget	= new File(this.applicationLoader.getDeployedHome() + File.separator + applicationName + "_" + System.currentTimeMillis() + "_" + System.nanoTime());

		//par가 들어왔을 경우
		if ( applicationLocation.isFile() && applicationLocation.getName().endsWith(".par") ) {
			// With nouseSnapshot the archive itself is used without a copy.
			if ( this.applicationLoader.isNouseSnapshot() ) {
				loaderTarget	= applicationLocation;
			}
			else {
				// Otherwise the archive is copied to the snapshot path with ".par" appended.
				loaderTarget	= new File( loaderTarget.getAbsolutePath() + "." + "par" );
				ResourceUtils.copyStream( new FileInputStream(applicationLocation), new FileOutputStream(loaderTarget) );				
			}
		}
		//디렉토리 레이아웃이 들어온 경우
		else if ( applicationLocation.isDirectory() ) {
			if ( this.applicationLoader.isNouseSnapshot() ) {
				loaderTarget	= applicationLocation;
			}
			else if ( useLastmodifiedCache ) {
				try {
					// With the last-modified cache, a refresh reuses the previous loader's folder
					// as the target; a new application has no loader and keeps the fresh folder.
					loaderTarget = (loader != null) ? loader.getDeleteTo() : loaderTarget;
					logger.debug("useLastmodifiedCache : {}, applicationLocation : {} ", useLastmodifiedCache, applicationLocation.getCanonicalPath());
					ResourceUtils.fileCopyRecursively(applicationLocation, loaderTarget, 
		            		new FileFilter() {
								// created is true for a new application, so every class and dbio
								// file is copied and its time recorded; on a refresh only files
								// newer than their recorded time are copied.
								boolean created = (loader == null);
								@Override
								public boolean accept(File pathname) {
									if(pathname.isDirectory()){
										if(".svn".equals(pathname.getName()) || "src".equals(pathname.getName()) || "src-gen".equals(pathname.getName())){
											return false;
										} else {
											return true;
										}
									} else {
										if(".command".equals(pathname.getName())){
											return false;
										} else {
											if(pathname.getName().endsWith(".class") || pathname.getName().endsWith(".dbio")){
												// Times are kept per absolute path in
												// applicationResourceLastModified. Example: recorded
												// 1000, file now 1000 means not copied; file now
												// 2000 means copied and 2000 recorded. ".svn", "src"
												// and "src-gen" directories and ".command" files are
												// left out.
												Long lastmodified = null;
												if(created || 
													((lastmodified = applicationResourceLastModified.get(pathname.getAbsolutePath())) == null ||
																pathname.lastModified() > lastmodified)){
													applicationResourceLastModified.put(pathname.getAbsolutePath(), pathname.lastModified());
												} else {
													return false;
												}
											}
											return true;
										}
									}
								}
								
		            		}
		            		, new DefaultResourceErrorHandler(), true);
				}
				finally {
					// The previous loader's folder is now the new target, so it is marked not to
					// be deleted when that loader is destroyed.
					if ( loader != null ) {
						loader.setDeleteOnDestroy(false);
					}
				}
			}
			else {
				logger.debug("useLastmodifiedCache : {}, applicationLocation : {} ", useLastmodifiedCache, applicationLocation.getCanonicalPath());
				// Without the cache the whole directory is copied into the fresh folder, leaving
				// out source and ".svn" directories and ".command" files.
				ResourceUtils.fileCopyRecursively(applicationLocation, loaderTarget, 
	            		new FileFilter() {
							@Override
							public boolean accept(File pathname) {
								if(pathname.isDirectory()){
									try {
										if(pathname.getCanonicalPath().endsWith(".svn") || pathname.getCanonicalPath().endsWith("src") || pathname.getCanonicalPath().endsWith("src-gen")){
											return false;
										} else {
											return true;
										}
									} catch (Exception e) {
										return true;
									}
								} else {
									if(".command".equals(pathname.getName())){
										return false;
									} else {
										return true;
									}
								}
							}
	            		}
	            		, new DefaultResourceErrorHandler(), true);
			}
		}
		else {
			// A location that is neither a directory nor a .par file is rejected.
			throw new IOException("unsupported application location.");			
		}

		return	loaderTarget;
	}

	private void refreshApplicationSourceForLoader(File applicationLocation, BxmApplication conf, URL applicationSource, AbstractApplicationClassLoader loader, boolean useLastmodifiedCache) throws IOException {
		List<URL> configuredClasspath	= new ArrayList<URL>();
		configuredClasspath.addAll( this.applicationLoader.getApplicableClasspath() );
		
		// The existing loader's folder is overwritten in place; no new loader is created.
		File loaderTarget = loader.getDeleteTo();
		//par가 들어왔을 경우
		if ( applicationLocation.isFile() && applicationLocation.getName().endsWith(".par") ) {
			// A .par is copied as one file over the loader's target, so that target must be the
			// archive copy made for it earlier.
			ResourceUtils.copyStream( new FileInputStream(applicationLocation), new FileOutputStream(loaderTarget) );
		}
		//디렉토리 레이아웃이 들어온 경우
		else {
			// With the cache only changed class and dbio files are copied; without it every file
			// is, apart from the excluded directories and ".command" files.
			if(useLastmodifiedCache){
				logger.debug("useLastmodifiedCache : {}, applicationLocation : {} ", useLastmodifiedCache, applicationLocation.getCanonicalPath());
				ResourceUtils.fileCopyRecursively(applicationLocation, loaderTarget, 
	            		new FileFilter() {
							@Override
							public boolean accept(File pathname) {
								if(pathname.isDirectory()){
									if(".svn".equals(pathname.getName()) || "src".equals(pathname.getName()) || "src-gen".equals(pathname.getName())){
										return false;
									} else {
										return true;
									}
								} else {
									if(".command".equals(pathname.getName())){
										return false;
									} else {
										if(pathname.getName().endsWith(".class") || pathname.getName().endsWith(".dbio")){
											Long lastmodified = null;
											if((lastmodified = applicationResourceLastModified.get(pathname.getAbsolutePath())) == null ||
														pathname.lastModified() > lastmodified){
												applicationResourceLastModified.put(pathname.getAbsolutePath(), pathname.lastModified());
											} else {
												return false;
											}
										}
										return true;
									}
								}
							}
	            		}
	            		, new DefaultResourceErrorHandler(), true);
			} else {
				logger.debug("useLastmodifiedCache : {}, applicationLocation : {} ", useLastmodifiedCache, applicationLocation.getCanonicalPath());
				ResourceUtils.fileCopyRecursively(applicationLocation, loaderTarget, 
	            		new FileFilter() {
							@Override
							public boolean accept(File pathname) {
								if(pathname.isDirectory()){
									if(".svn".equals(pathname.getName()) || "src".equals(pathname.getName()) || "src-gen".equals(pathname.getName())){
										return false;
									} else {
										return true;
									}
								} else {
									if(".command".equals(pathname.getName())){
										return false;
									} else {
										return true;
									}
								}
							}
	            		}
	            		, new DefaultResourceErrorHandler(), true);
			}
		}

		List<URL> localAppClasspath	= createLocalAppClasspath(loaderTarget);
		configuredClasspath.addAll( localAppClasspath );

		// A finder over the rebuilt classpath is installed on the existing loader, so later
		// lookups through it see the copied files.
		ApplicationClassFinder	finder	= new DefaultApplicationClassFinder( configuredClasspath.toArray( new URL[configuredClasspath.size()] ) );
		finder.setLocalApplicationClasspaths(localAppClasspath);
		loader.setFinder(finder);
	}
	
	private List<URL> createLocalAppClasspath(File loaderTarget) throws IOException {
		List<URL>	localAppClasspath	= new ArrayList<URL>();

		//loaderTarget 의 classes, bin, lib 경로를 classpath로 구성한다.
		if ( loaderTarget.isFile() && loaderTarget.getName().endsWith("par") ) {
			// An archive contributes par URLs for its classes/ and bin/ directories and for each
			// jar under lib/, in that order.
			URL	parUrl	= ApplicationClassLoaderManager.createClassPathEntry(loaderTarget);
			JarFile	parFile	= new JarFile(loaderTarget);
			try {
			JarEntry	classPath	= parFile.getJarEntry("classes/");
			JarEntry	binPath	= parFile.getJarEntry("bin/");
			JarEntry	libPath	= parFile.getJarEntry("lib/");
			if ( classPath != null && classPath.isDirectory() ) {
				URL	entryUrl	= null;
				try {
					// The file part is "file:" plus the archive path plus "@/classes"; for an
					// archive path /d/x.par that is "file:/d/x.par@/classes", read through
					// ParURLStreamHandler. A malformed URL just drops the entry.
					entryUrl	= new URL("par", "", 0, "file:" + parUrl.getFile() + "@/classes", new ParURLStreamHandler() );
					localAppClasspath.add(entryUrl);
				}
				catch ( MalformedURLException e ) {
				}
			}
			if ( binPath != null && binPath.isDirectory() ) {
				URL	entryUrl	= null;
				try {
					entryUrl	= new URL("par", "", 0, "file:" + parUrl.getFile() + "@/bin", new ParURLStreamHandler() );
					localAppClasspath.add(entryUrl);
				}
				catch ( MalformedURLException e ) {
				}
			}
			if ( libPath != null && libPath.isDirectory() ) {
				// Every non-directory entry under lib/ whose name ends in "jar" is added.
				Enumeration<JarEntry>	entries	= parFile.entries();
				while ( entries.hasMoreElements() ) {
					JarEntry	candidate	= entries.nextElement();				
					if ( candidate.getName().equals(".svn") ) {
						continue;
					}
					if ( !candidate.getName().startsWith( libPath.getName() ) || candidate.isDirectory() ) {
						continue;
					}
					if ( !candidate.getName().endsWith("jar") ) {
						continue;
					}
					URL	entryUrl	= null;
					try {
						entryUrl	= new URL("par", "", 0, "file:" + parUrl.getFile() + "@/" + candidate.getName(), new ParURLStreamHandler() );
						localAppClasspath.add(entryUrl);
					}
					catch ( MalformedURLException e ) {
					}					
				}
			}
			} finally {
				// The archive is closed even when building an entry throws.
				parFile.close();
			}
		}
		else {
			// A folder contributes classes and bin when they exist, then every entry in lib except
			// ".svn", with no check of the file type.
			File	libPath	= new File( loaderTarget, "lib" );
			File	classPath	= new File( loaderTarget, "classes" );
			File	binPath	= new File( loaderTarget, "bin" );
			if ( classPath.exists() && classPath.isDirectory() ) {
				URL	entryUrl	= null;
				try {
					entryUrl	= ApplicationClassLoaderManager.createClassPathEntry(classPath);
					localAppClasspath.add(entryUrl);
				}
				catch ( MalformedURLException e ) {
				}
			}
			if ( binPath.exists() && binPath.isDirectory() ) {
				URL	entryUrl	= null;
				try {
					entryUrl	= ApplicationClassLoaderManager.createClassPathEntry(binPath);
					localAppClasspath.add(entryUrl);
				}
				catch ( MalformedURLException e ) {
				}
			}
			if ( libPath.exists() && libPath.isDirectory() ) {
				File[] libEntries	= libPath.listFiles();
				for ( File libEntry : libEntries ) {
					if ( libEntry.getName().equals(".svn") ) {
						continue;
					}
					URL	entryUrl	= null;
					try {
						entryUrl	= ApplicationClassLoaderManager.createClassPathEntry(libEntry);
						localAppClasspath.add(entryUrl);
					}
					catch ( MalformedURLException e ) {
					}					
				}
			}
		}
		
		// Each readable library home directory adds its entries, again skipping ".svn", after the
		// application's own entries.
		String[]		libHome	= this.applicationLoader.getLibraryHome();
		if ( libHome != null && libHome.length > 0 ) {
			for ( String path : libHome ) {
				File	pathFile	= new File(path);
				if ( pathFile.exists() && pathFile.canRead() && pathFile.isDirectory() ) {
					File[]	pathList	= pathFile.listFiles();
					for ( File pathEntry : pathList ) {
						if ( pathEntry.getName().equals(".svn") ) {
							continue;
						}
						URL	entryUrl	= null;
						try {
							entryUrl	= ApplicationClassLoaderManager.createClassPathEntry(pathEntry);
							localAppClasspath.add(entryUrl);
						}
						catch ( MalformedURLException e ) {
						}													
					}
				}
			}
		}
		// The callers append this list to the configured classpath and also pass it on its own as
		// the application-local classpath.
		return	localAppClasspath;
	}

	private BxmApplication marshallApplicationDescriptor(InputStream inStream) throws JAXBException, SAXException {
		// The descriptor is validated against the bundled XSD while it is unmarshalled; parse or
		// validation errors propagate to the caller.
		JAXBContext	jaxbContext	= JAXBContext.newInstance(Configurable.APPLICATION_JAXB_CONTEXT_CLASS);
		SchemaFactory sfac = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
		// The schema is loaded through this class's own class loader.
		URL schemaURL =  getClass().getClassLoader().getResource("bxm/common/instance/config/bxm-application-1.0.xsd");
		Schema schema = sfac.newSchema(schemaURL);
		Unmarshaller	unmarshaller	= jaxbContext.createUnmarshaller();
		unmarshaller.setSchema(schema);
		return	(BxmApplication)unmarshaller.unmarshal(inStream);
	}

	private BxmApplication marshallApplicationDescriptor(File metaFile) {
		InputStream inStream = null;
		try {
			// Same parsing as the stream variant, but any failure returns null, which the callers
			// treat as skip or reject; the file stream is closed either way.
			inStream = new FileInputStream( metaFile );
			JAXBContext	jaxbContext	= JAXBContext.newInstance(Configurable.APPLICATION_JAXB_CONTEXT_CLASS);

			SchemaFactory sfac = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
			URL schemaURL =  getClass().getClassLoader().getResource("bxm/common/instance/config/bxm-application-1.0.xsd");
			Schema schema = sfac.newSchema(schemaURL);

			Unmarshaller	unmarshaller	= jaxbContext.createUnmarshaller();
			unmarshaller.setSchema(schema);
			return	(BxmApplication)unmarshaller.unmarshal(inStream);
		}
		catch (Throwable th) {
			return null;
		} finally {
			if (inStream != null)
				try {
					inStream.close();
				} catch (IOException e) {
				}
		}
	}

	private List<ApplicationClassLoaderListener> getClassLoaderLifecycleListeners() {
		List<InterceptorDefinition>		listenerDefs	= this.applicationLoader.getClassLoaderLifecycleListeners();
		List<ApplicationClassLoaderListener>	listeners	= new ArrayList<ApplicationClassLoaderListener>();
		ApplicationClassLoaderListener		listener	= null;

		// Definitions without an interceptor are skipped; every other interceptor must be an
		// ApplicationClassLoaderListener, as it is cast without a check.
		for ( InterceptorDefinition def : listenerDefs ) {
			if ( (listener = (ApplicationClassLoaderListener)def.getInterceptor()) == null ) {
				continue;
			}
			listeners.add(listener);
		}

		return	listeners;		
	}

	private void publishManagedEvent(final InstanceEvent event) {
		TaskExecutor executor = SimpleSyncTaskExecutor.executor();

		// The listener list is locked while callbacks are handed to the executor; definitions
		// without an interceptor are skipped, and each interceptor must be an InstanceListener.
		synchronized ( this.instanceLifecycleListenes ) {
			InstanceListener		listener;
			for ( InterceptorDefinition def : this.instanceLifecycleListenes ) {
				if ( (listener = (InstanceListener)def.getInterceptor()) == null ) {
					continue;
				}
				final InstanceListener temp = listener;
				executor.execute(new Runnable() {
					@Override
					public void run() {
						temp.managedInstance(event);						
					}
				});
			}			
		}
	}

	private void publishUnmanagedEvent(final InstanceEvent event) {
		TaskExecutor executor = SimpleSyncTaskExecutor.executor();

		// Same dispatch as the managed event, calling unmanagedInstance on each listener.
		synchronized ( this.instanceLifecycleListenes ) {
			InstanceListener		listener;
			for ( InterceptorDefinition def : this.instanceLifecycleListenes ) {
				if ( (listener = (InstanceListener)def.getInterceptor()) == null ) {
					continue;
				}
				final InstanceListener temp = listener;
				executor.execute(new Runnable() {
					@Override
					public void run() {
						temp.unmanagedInstance(event);						
					}
				});				
			}			
		}
	}

	private void publishPrepareDestroyEvent(final InstanceEvent event) {
		TaskExecutor executor = SimpleSyncTaskExecutor.executor();

		// Same dispatch, calling prepareInstanceDestroy; destroy() publishes it after stopping
		// management and before the applications are destroyed.
		synchronized ( this.instanceLifecycleListenes ) {
			for ( InterceptorDefinition def : this.instanceLifecycleListenes ) { 
				final InstanceListener temp = (InstanceListener)def.getInterceptor();
				if ( temp == null ) {
					continue;
				}
				executor.execute(new Runnable() {
					@Override
					public void run() {
						temp.prepareInstanceDestroy(event);						
					}
				});				
			}			
		}
	}

	private void publishPostInitializeEvent(final InstanceEvent event) {
		TaskExecutor executor = SimpleSyncTaskExecutor.executor();

		// Same dispatch, calling postInstanceInitialize; initialize() publishes it once setup is
		// done.
		synchronized ( this.instanceLifecycleListenes ) {
			InstanceListener		listener;
			for ( InterceptorDefinition def : this.instanceLifecycleListenes ) {
				if ( (listener = (InstanceListener)def.getInterceptor()) == null ) {
					continue;
				}
				final InstanceListener temp = listener;
				executor.execute(new Runnable() {
					@Override
					public void run() {
						temp.postInstanceInitialize(event);						
					}
				});				
			}			
		}
	}
	
	private void publishApplicationDeployStartedEvent(final InstanceEvent event) {
		TaskExecutor executor = SimpleSyncTaskExecutor.executor();

		// Same dispatch, calling applicationDeployStarted at the start of a deploy batch.
		synchronized ( this.instanceLifecycleListenes ) {
			InstanceListener		listener;
			for ( InterceptorDefinition def : this.instanceLifecycleListenes ) {
				if ( (listener = (InstanceListener)def.getInterceptor()) == null ) {
					continue;
				}
				final InstanceListener temp = listener;
				executor.execute(new Runnable() {
					@Override
					public void run() {
						temp.applicationDeployStarted(event);						
					}
				});				
			}			
		}
	}

	private void publishApplicationDeployCompletedEvent(final InstanceEvent event) {
		TaskExecutor executor = SimpleSyncTaskExecutor.executor();

		// Same dispatch, calling applicationDeployCompleted once a deploy batch has finished.
		synchronized ( this.instanceLifecycleListenes ) {
			InstanceListener		listener;
			for ( InterceptorDefinition def : this.instanceLifecycleListenes ) {
				if ( (listener = (InstanceListener)def.getInterceptor()) == null ) {
					continue;
				}
				final InstanceListener temp = listener;
				executor.execute(new Runnable() {
					@Override
					public void run() {
						temp.applicationDeployCompleted(event);						
					}
				});				
			}			
		}
	}


	public StringBuffer dumpClassLoaderStatus() {
		// Delegates to the class loader manager's dump of its loaders.
		return	this.classLoaderManager.dumpLoaders();
	}
	
	/**
	 * bux framework version infomation.
	 */
	private	void	printVersion() {
		logger.info("###############################################");
		logger.info("BX Framework version infomation.");
		// The framework version is logged between banner lines.
		logger.info("" + VersionInfo.getFrameworkVersion());
		logger.info("###############################################");
	}

	
	public void	setBatchContext(BatchContext batchContext) {
		// The batch context is held for callers to read back; nothing else in this class uses it.
		this.batchContext	= batchContext;
	}
	
	public BatchContext getBatchContext() {
		return	this.batchContext;
	}
}
