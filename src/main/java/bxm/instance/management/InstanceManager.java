/*
 * Exposes a framework instance for remote JMX management and forwards deploy, undeploy, batch and
 * cache commands to it. The setters configure the domain, the name properties, the service URL and
 * the connector properties. start() then registers a Management bean under an ObjectName built
 * from them and starts a JMX connector server. initialize() must run before any deploy command,
 * because it creates the DeploySessionManager that tracks sessions. A session created by a
 * predeploy call is looked up later by the deployPredeployed or throwaway call, which always
 * invalidates it. When no usable URL is given, an RMI registry is opened on a free port, and a
 * lock file in the temp directory serializes that step between processes.
 */
package bxm.instance.management;

import bxm.common.util.SystemPropertyUtils;
import bxm.common.util.SystemUtils;
import bxm.container.JobRunner;
import bxm.instance.ApplicationNotFoundException;
import bxm.instance.ApplicationTargetException;
import bxm.instance.CommandResponse;
import bxm.instance.FrameworkInstance;
import bxm.instance.InvalidCommandException;
import bxm.instance.NestedRuntimeException;
import bxm.instance.PreDeployApplicationRequest;
import bxm.instance.loader.classloader.ApplicationStage;
import bxm.instance.management.deployment.DeploySession;
import bxm.instance.management.deployment.DeploySessionManager;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.management.ManagementFactory;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.rmi.registry.LocateRegistry;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstanceManager implements InstanceManagement{
	
	private static final long serialVersionUID = 5811005859097394025L;

	private static final BitSet alphaBitSet = new BitSet(128);

	/**
	 * ASCII digits '0' to '9', filled in the static block; setServiceUrl uses it to find where the
	 * registry port starts and ends.
	 */
	private static final BitSet numericBitSet = new BitSet(128);

	private static final BitSet alphaNumericBitSet = new BitSet(128);

	private static final BitSet protocolBitSet = new BitSet(128);

	private static final BitSet hostNameBitSet = new BitSet(128);

	/**
	 * Lock file under TMPDIR; createRandomRegistry holds a lock on it while it picks a port and
	 * creates a registry, so processes on one host take turns.
	 */
	private static final String BATCH_REGISTRY_CREATE_LOCK = "batch_registry.lock";
	
	/**
	 * Number of 2-second waits for the lock before giving up, about 150 × 2 s = 300 s in all.
	 */
	private static final int MAX_RETRY = 150;

	/**
	 * Assigned once in the static block from the java.io.tmpdir system property.
	 */
	private static final String TMPDIR;

	private Logger logger = LoggerFactory.getLogger(InstanceManager.class);
	
	private String domain;
	/**
	 * Holds the runtime MXBean name exactly as returned, without parsing.
	 */
	private String pid;

	private ObjectName objectName;
	/**
	 * Changed in place by registerManagementBean, which puts start()'s infos into it. If it is
	 * still null at start, registration fails, is logged and returns false.
	 */
	private Hashtable<String, String> objectNameProperties;
	
	
	/** mbeanserver 지정 string */
	private String serviceUrl;
	
	/** mbeanserver 지정 port */
	private int registryPort = 0;
	
	/** mbeanserver connector에 설정될 property */
	private Map<String, String> connectorProperties = new HashMap<String, String>();

	/**
	 * Null until initialize() runs; every deploy and predeploy path dereferences it.
	 */
	private DeploySessionManager deploySessionManager;

	/**
	 * Weak reference, so this manager does not keep the instance alive. It must be set before any
	 * forwarding method runs, because they call get() without a null check. Once the instance is
	 * collected, those methods return empty results or do nothing.
	 */
	private WeakReference<FrameworkInstance> instanceRef;

	/**
	 * Created in start() and registered under objectName by registerManagementBean.
	 */
	private Management mbean = null;

	private String uuid = SystemUtils.generateRandomUUID();

	/**
	 * Created and started by registerManagementBean; stop() shuts it down.
	 */
	private JMXConnectorServer cs;

	/**
	 * Set by start(); before that, runBatchCommand rejects every call.
	 */
	private JobRunner jobRunner;
	
	/**
	 * 기본생성자
	 */
	public InstanceManager() {
		// The name is read once here, so getPid always returns the same value.
		pid = ManagementFactory.getRuntimeMXBean().getName();
	}
	
	@Override
	public ObjectName getObjectName() {
		return this.objectName;
	}

	/**
	 * convenience method
	 * 
	 * @param domain
	 */
	public void setDomain(String domain) {
		this.domain = domain;
	}

	@Override
	public String getDomain() {
		return this.domain;
	}

	/**
	 * convenience method
	 * 
	 * @param nameProperties
	 */
	public void setObjectNameProperties(Hashtable<String, String> nameProperties) {
		this.objectNameProperties = nameProperties;
	}

	@Override
	public Map<String, String> getObjectNameProperties() {
		return objectNameProperties;
	}

	@Override
	public String getPid() {
		return pid;
	}
	
	public String getUuid() {
		return this.uuid;
	}

	@Override
	public String getServiceUrl() {
		return this.serviceUrl;
	}
	
	/**
	 * 인자로 넘어온 url 값을 기반하여 손쉬운 connector 생성 허용하도록 한다.
	 * @param serviceUrl
	 */
	public void setServiceUrl(String serviceUrl) {
		try {
			this.serviceUrl = SystemPropertyUtils.resolvePlaceholders(serviceUrl);

			/*
			 * Check for non-ASCII characters (which are not allowed in URLs).
			 */
			int serviceURLLength = this.serviceUrl.length();
			for (int i = 0; i < serviceURLLength; i++) {
				final char c = this.serviceUrl.charAt(i);
				// Only characters 0x20 to 0x7e are accepted; control characters, DEL and all
				// non-ASCII characters are rejected.
				if (c < 0x20 || c >= 0x7f)
					throw new NestedRuntimeException("invalid serviceUrl", new MalformedURLException("Service URL "
							+ "contains non-ASCII character 0x" + Integer.toHexString(c)));
			}

			/*
			 * Parse protocol part of URL. The prefix is matched case-insensitively.
			 */
			String requiredPrefix = "service:jmx:";
			int requiredPrefixLength = requiredPrefix.length();
			if (!this.serviceUrl.regionMatches(true, 0, requiredPrefix, 0, requiredPrefixLength)) {
				throw new NestedRuntimeException("invalid serviceUrl", new MalformedURLException(
						"Service URL must start with " + requiredPrefix));
			}
			int protoStart = requiredPrefixLength;
			// indexOf returns the length when no ':' follows the protocol, so the "://" check
			// below fails and the URL is rejected.
			int protoEnd = indexOf(this.serviceUrl, ':', protoStart);
			if (!this.serviceUrl.regionMatches(protoEnd, "://", 0, 3)) {
				throw new NestedRuntimeException("invalid serviceUrl", new MalformedURLException(
						"Missing \"://\" after protocol name"));
			}

			/*
			 * Find the port: the first ':' after the host part that is followed by a digit.
			 */
			final int hostStart = protoEnd + 3;
			int portStart = indexOf(this.serviceUrl, ':', hostStart);
			// Each pass moves one past a ':' and stops if a digit is there; otherwise it jumps to
			// the next ':'. If no colon is followed by a digit, portStart ends at or beyond the
			// length.
			while (++portStart < serviceURLLength && !numericBitSet.get(this.serviceUrl.charAt(portStart))) {
				portStart = indexOf(this.serviceUrl, ':', portStart);
			}

			// extract registry first
			int portEnd = indexOfFirstNotInSet(this.serviceUrl, numericBitSet, portStart);
			
			// No digit-led colon means registryPort 0, which tells registerManagementBean not to
			// create a registry.
			this.registryPort = portStart < serviceURLLength && portEnd <= serviceURLLength ? 
					Integer.parseInt(this.serviceUrl.substring(portStart, portEnd)) : 0;
					
		} catch(Throwable th) {
			// Any parse failure replaces the URL with one on a freshly created registry, ending in
			// "/bxm-instance". registryPort is left unchanged, so registerManagementBean does not
			// create a second registry on that path.
			try {
				int port = createRandomRegistry();
				this.serviceUrl = "service:jmx:rmi:///jndi/rmi://" + getHostAddress() + ":" + port + "/bxm-instance";
			} catch(Exception e){
				this.logger.error("service url creation is failed.", e);
				throw new NestedRuntimeException(e.getMessage(), e);
			}
		}
	}

	@Override
	public Map<String, String> getConnectorProperties() {
		return this.connectorProperties;
	}
	
	/**
	 * mbeanserver connector에 설정될 property 값들을 설정한다.
	 * @param properties
	 */
	public void setConnectorProperties(Map<String, String> properties) {
		this.connectorProperties = properties;
	}
	
	@Override
	public DeploySessionManager getDeploySessionManager() {
		return deploySessionManager;
	}
	
	/**
	 * convenience method
	 * @param instance
	 */
	@Override
	public void setFrameworkInstance(FrameworkInstance instance) {
		this.instanceRef = new WeakReference<FrameworkInstance> (instance);
	}
	
	@Override
	public ApplicationStage queryApplicationStage(String name) throws ApplicationNotFoundException{
		FrameworkInstance instance = null;

		// A collected instance is reported as ApplicationNotFoundException for the requested name,
		// whether or not that application exists.
		if((instance = this.instanceRef.get()) == null)
			throw new ApplicationNotFoundException(name);
		
		return instance.queryApplicationStage(name);
	}
	
	@Override
	public boolean initialize(){
		// Must run before any deploy, predeploy or throwaway call, since they all use this
		// manager.
		deploySessionManager = DeploySessionManager.newInstance();
		return true;
	}
	
	@Override
	public void start(Map<String, String> infos, JobRunner jobRunner){
		this.jobRunner = jobRunner;
		// The bean wraps this manager and must exist before registerManagementBean registers it.
		// The boolean result of registration is dropped, so a failure shows only in the log.
		mbean = new Management(this);

		this.registerManagementBean(infos);
	}

	@Override
	public String[] getPredeployedApplicationNames() throws InvalidCommandException{
		FrameworkInstance instance = null;

		// If the instance has been collected, the query methods answer with an empty array instead
		// of throwing.
		if((instance = this.instanceRef.get()) == null)
			return new String[0];

		return instance.getPredeployedApplicationNames();
	}
	
	@Override
	public ApplicationInfo[] getPredeployedApplicationInfos() throws InvalidCommandException{
		FrameworkInstance instance = null;

		if((instance = this.instanceRef.get()) == null)
			return new ApplicationInfo[0];

		return instance.getPredeployedApplicationInfos();
	}
	
	@Override
	public String[] getDeployedApplicationNames() throws InvalidCommandException{
		FrameworkInstance instance = null;
		
		if((instance = this.instanceRef.get()) == null)
			return new String[0];
		
		return instance.getDeployedApplicationNames();
	}

	@Override
	public ApplicationInfo[] getDeployedApplicationInfos() throws InvalidCommandException{
		FrameworkInstance instance = null;

		if((instance = this.instanceRef.get()) == null)
			return new ApplicationInfo[0];

		return instance.getDeployedApplicationInfos();
	}

	@Override
	public void deployApplication(String name, URL resourceURL)
			throws InvalidCommandException, ApplicationTargetException {
		FrameworkInstance instance = null;
		
		if((instance = this.instanceRef.get()) == null)
			return;
		
		// The session supplies the local resource file for the URL. The finally block invalidates
		// it whether the deploy succeeds or throws.
		DeploySession session = deploySessionManager.createDeploySession(name, resourceURL);
		
		try {
			instance.deployApplication(name, session.getResourceFile(name));
			session.setDeployCompleted(true);
			
		} finally {
			if(session != null)
				deploySessionManager.invalidateDeploySession(session.getApplicationName());
		}		
	}
	
	@Override
	public void undeployApplication(String name) 
							throws InvalidCommandException, ApplicationTargetException{
		FrameworkInstance instance = null;
		
		if((instance = this.instanceRef.get()) == null)
			return;
		
		instance.undeployApplication(name);
	}
	
	@Override
	public String[] predeployApplication(String applicationName, URL resourceURL, long timeout
										, String ... applyAddressPatterns)
							throws InvalidCommandException, ApplicationTargetException{
		FrameworkInstance instance = null;

		if((instance = this.instanceRef.get()) == null)
			return null;

		// On success the session is left activated and valid, keyed by its application name, until
		// a later deployPredeployed or throwaway call consumes it. On any error it is invalidated.
		DeploySession session = null;
		boolean isError = false;
		try {
			session = deploySessionManager.createDeploySession(applicationName, resourceURL);
			session.setProcessing(true);
			// Passes the caller's timeout to the session, which uses it to invalidate an unclaimed
			// session.
			session.setInvalidateTimeout(timeout);

			String[] stagingApplicationNames = 
					instance.predeployApplication(session, applicationName, session.getResourceFile(applicationName)
													, applyAddressPatterns);
			
			session.setStagingApplicationNames(stagingApplicationNames);
			
			// The exception thrown here is caught by the ApplicationTargetException handler below,
			// so a forced invalidation takes the error path and the session is invalidated.
			if(session.isForcedInvaliding())
				throw new ApplicationTargetException("forced invalided for invalid application.");

			return stagingApplicationNames;
				
		}catch(InvalidCommandException ie){
			isError = true;
			logger.error(ie.getMessage(), ie);
			throw ie;
			
		}catch(ApplicationTargetException ae) {
			isError = true;
			logger.error(ae.getMessage(), ae);
			throw ae;
			
		}catch(Throwable th) {
			isError = true;
			logger.error(th.getMessage(), th);
			throw new ApplicationTargetException(th.getMessage(), th);
			
		} finally {
			if(session != null) {
				session.setProcessing(false);
				if(isError)
					deploySessionManager.invalidateDeploySession(session.getApplicationName());
				else
					session.setActivated(true);
			}
		}
	}
	
	
	@Override
	public String[] predeployMultiApplications(PreDeployApplicationRequest[] requests, long timeout
			, String ... applyAddressPatterns)
	throws InvalidCommandException, ApplicationTargetException{
		FrameworkInstance instance = null;

		// Returns null, rather than an empty array, when the instance is gone or requests is null
		// or empty.
		if((instance = this.instanceRef.get()) == null || requests == null || requests.length <= 0)
			return null;

		DeploySession session = null;
		boolean isError = false;
		try {
			// One session covers all requests; the finally block below invalidates it by that
			// session's application name.
			session = deploySessionManager.createDeploySession(requests);
			session.setProcessing(true);
			session.setInvalidateTimeout(timeout);

			String[] stagingApplicationNames = 
					instance.predeployMultiApplications(session, requests, applyAddressPatterns);
			
			session.setStagingApplicationNames(stagingApplicationNames);
			
			if(session.isForcedInvaliding())
				throw new ApplicationTargetException("forced invalided for invalid application.");

			return stagingApplicationNames;
				
		}catch(InvalidCommandException ie){
			isError = true;
			logger.error(ie.getMessage(), ie);
			throw ie;
			
		}catch(ApplicationTargetException ae) {
			isError = true;
			logger.error(ae.getMessage(), ae);
			throw ae;
			
		}catch(Throwable th) {
			isError = true;
			logger.error(th.getMessage(), th);
			throw new ApplicationTargetException(th.getMessage(), th);
			
		} finally {
			if(session != null) {
				session.setProcessing(false);
				if(isError)
					deploySessionManager.invalidateDeploySession(session.getApplicationName());
				else
					session.setActivated(true);
			}
		}
	}
	
	@Override
	public void deployPredeployedApplication(String[] applicationNames) 
										throws InvalidCommandException, ApplicationTargetException{
		// Looks up the session under the fixed name "DeploySessionManager".
		deployPredeployedApplication("DeploySessionManager", applicationNames);		
	}

	@Override
	public  void deployPredeployedApplication(String applicationName, String[] applicationNames)
										throws InvalidCommandException, ApplicationTargetException{
		FrameworkInstance instance = null;

		if((instance = this.instanceRef.get()) == null)
			return;
		
		DeploySession session = null;

		
		try {
			// The session must have been created by a predeploy call and still be valid; otherwise
			// InvalidCommandException carries the matching CommandResponse code.
			if((session = deploySessionManager.getDeploySession(applicationName)) == null)
				throw new InvalidCommandException(CommandResponse.DEPLOY_SESSION_NOT_CREATED,
						"requested application [" + applicationName
						+ "] session is not created. command predeploy before deployPredeployed");

			if(!session.isValid())
				throw new InvalidCommandException(CommandResponse.DEPLOY_SESSION_INVALIDATED, 
						"requested application [" + applicationName
						+ "] session is not valid.");

			session.setProcessing(true);
			// Deploys the staging names recorded at predeploy time, not names passed by the
			// caller.
			instance.deployPredeployedAppliation(session.getStagingApplicationNames());
			session.setDeployCompleted(true);

		}finally {
			// The session is invalidated after any attempt that found it, successful or not, so
			// each predeploy can be deployed or thrown away only once.
			if(session != null) {
				session.setProcessing(false);
				deploySessionManager.invalidateDeploySession(session.getApplicationName());
			}
		}
	}
	
	@Override
	public void throwawayPredeployedApplication(String[] applicationNames) 
								throws InvalidCommandException, ApplicationTargetException{
		// Uses the same fixed session name as deployPredeployedApplication.
		throwawayPredeployedApplication("DeploySessionManager", applicationNames);
	}
	
	@Override
	public void throwawayPredeployedApplication(String applicationName, String[] applicationNames) 
								throws InvalidCommandException, ApplicationTargetException{
		FrameworkInstance instance = null;

		if((instance = this.instanceRef.get()) == null)
			return;
		
		DeploySession session = null;

		try {
			if((session = deploySessionManager.getDeploySession(applicationName)) == null)
				throw new InvalidCommandException(CommandResponse.DEPLOY_SESSION_NOT_CREATED, 
						"requested application [" + applicationName
						+ "] session is not created. command predeploy before throwawayPredeployed");

			if(!session.isValid())
				throw new InvalidCommandException(CommandResponse.DEPLOY_SESSION_INVALIDATED, 
			"requested application [" + applicationName	+ "] session is not valid.");
			
			// The keys of the session's resource URL map are the application names originally
			// requested; they are passed with the staging names so the instance can discard both.
			Set<String> requestedNames = session.getResourceUrls().keySet();

			session.setProcessing(true);
			instance.throwawayPredeployedApplication(requestedNames, session.getStagingApplicationNames());
			session.setDeployCompleted(true);

		}finally {
			if(session != null) {
				session.setProcessing(false);
				deploySessionManager.invalidateDeploySession(session.getApplicationName());
			}
		}
	}
	
	/**
	 * remote management 기능 종료.
	 */
	@Override
	public void stop(){
		// Stops only the connector server; the MBean registration and any RMI registry created
		// earlier are not touched here.
		if(this.cs != null) {
			if(this.cs.isActive()) {
				try {
					this.cs.stop();
				}catch(IOException e) {
					logger.error(e.getMessage(), e);
				}
			}
		}
	}
	
	private boolean registerManagementBean(Map<String, String> infos){

		logger.debug("management service url is [{}].",  this.serviceUrl);
		
		// Configured-URL path: uses a new MBeanServer with default domain "JRF" and the configured
		// connector properties. The else path uses the platform MBeanServer, a registry on a
		// random port and an empty environment.
		if(this.serviceUrl != null){
			try {
				// Appends "-" and a GUID, so "...:9999/app" becomes "...:9999/app-<guid>". Each
				// call appends again to the already suffixed URL.
				this.serviceUrl = this.serviceUrl + "-" + SystemUtils.generateGUID();

				logger.debug("managed serviceUrl.........[{}].", this.serviceUrl);

                // create a JMXServiceURL object using the supplied URL
                JMXServiceURL url = new JMXServiceURL(this.serviceUrl);
                logger.debug("registryPort is {}", this.registryPort);

                // Creating a registry on a port already in use throws; that is caught below and
                // registration returns false.
                if(this.registryPort != 0 )
                	LocateRegistry.createRegistry(this.registryPort);

                logger.debug("createMBeanServerFactory.........");
                
                // create MBeanServer using 'JRF' as the default domain
                MBeanServer mserver = 
                	MBeanServerFactory.createMBeanServer("JRF");

				// start()'s infos are merged into the name properties, and an info entry replaces
				// a property with the same key.
				for(String infoName : infos.keySet()){
					this.objectNameProperties.put(infoName, infos.get(infoName));
				}

				this.objectName = new ObjectName(this.domain, this.objectNameProperties);
				logger.debug("unregisterMBean.........[{}].", this.objectName);
				
				// Removing any earlier bean under the same name first avoids
				// InstanceAlreadyExistsException; an error here, such as the name not being
				// registered, is ignored.
				try {
					mserver.unregisterMBean(this.objectName);
				}catch(Throwable t) { }
				logger.debug("registerMBean.........[{}/{}].", this.objectName, mbean);
				mserver.registerMBean(mbean, this.objectName);

				logger.debug("create connectorServer.........[{}].", this.connectorProperties);

				this.cs =
                	JMXConnectorServerFactory.
                		newJMXConnectorServer(url, this.connectorProperties, mserver);
				
				logger.debug("start connectorServer.........[{}].", this.connectorProperties);
				cs.start();

                logger.info("current framework instance management connector [{}] is started.",  this.serviceUrl);
                logger.info("objectname domain [{}]", this.domain);
                for(String propName : this.objectNameProperties.keySet())
                	logger.info("objectname properties [{}]=[{}]", propName, objectNameProperties.get(propName));
                
			} catch(Throwable th){
				logger.error("reqister mbean for InstanceManagement failed.", th);
				return false;
			}
		} else {
			try {
				// The random registry is created before the URL is built so that its port can go
				// into the "/jmxrmi" URL.
				int port = createRandomRegistry();

				MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
                
				logger.debug("mbean server [{}].", mbs); 

				for(String infoName : infos.keySet()){
					this.objectNameProperties.put(infoName, infos.get(infoName));
				}

				this.objectName = new ObjectName(this.domain, this.objectNameProperties);

				try {
					mbs.unregisterMBean(this.objectName);
				}catch(Throwable t) { }
				mbs.registerMBean(mbean, this.objectName);
                
                this.serviceUrl = "service:jmx:rmi:///jndi/rmi://" + getHostAddress() + ":" + port + "/jmxrmi";

				// create a JMXServiceURL object using the supplied URL
				JMXServiceURL url = new JMXServiceURL(this.serviceUrl);

				this.cs = 
					JMXConnectorServerFactory.newJMXConnectorServer(url, new HashMap<String, Object>(), mbs);
			
				cs.start();
                
				logger.info("current framework instance management connector [{}] is started.",  this.serviceUrl);
				logger.info("objectname domain [{}]", this.domain);
				for(String propName : this.objectNameProperties.keySet())
					logger.info("objectname properties [{}]=[{}]", propName, objectNameProperties.get(propName));

			} catch(Throwable th){
				logger.error("reqister mbean for InstanceManagement failed.", th);
				return false;
			}
			
		}

		return true;
	}
	
	@Override
	public void runBatchCommand(String command, String...params) throws InvalidCommandException{
		// Batch commands need the JobRunner passed to start(); before that they fail with
		// INVALIDCOMMAND.
		if(this.jobRunner == null)
			throw new InvalidCommandException(CommandResponse.INVALIDCOMMAND, "jobRunner is not specified.");
		
		this.jobRunner.runBatchCommand(command, params);
	}

	@Override
	public void clearControlParameterCache() {
		FrameworkInstance instance = null;

		if((instance = this.instanceRef.get()) == null)
			return;

		instance.clearControlParameterCache();
	}


	@Override
	public void clearControlParameterCache(String domainId, String applicationName, String serviceName, String operationName) {
		FrameworkInstance instance = null;

		if((instance = this.instanceRef.get()) == null)
			return;

		instance.clearControlParameterCache(domainId, applicationName, serviceName, operationName);
	}
	

	@Override
	public void clearControlParameterCache(String applicationName, String serviceName, String operationName) {
		FrameworkInstance instance = null;

		if((instance = this.instanceRef.get()) == null)
			return;

		instance.clearControlParameterCache(applicationName, serviceName, operationName);
	}

	@Override
	public void clearMessageSourceCache() {
		FrameworkInstance instance = null;

		if((instance = this.instanceRef.get()) == null)
			return;

		instance.clearMessageSourceCache();
	}
	
	/**
	 * Falls back to resolving "localhost", then to the literal "localhost", so a host address
	 * string is always returned.
	 */
	private String getHostAddress(){
		InetAddress localInetAddress = null;
		try {
			localInetAddress = InetAddress.getLocalHost();
		} catch (UnknownHostException uhe) {
			try {
				localInetAddress = InetAddress.getByName("localhost");
			} catch (UnknownHostException e) {
				logger.warn("retrieve local address failed.", e);
				return "localhost";
			}
		}

		return localInetAddress.getHostAddress();

	}

	/**
	 * Repeatedly tries to take the lock file without blocking. Whoever holds it picks a free port
	 * and creates an RMI registry in this JVM. The lock is released in the finally block once the
	 * registry exists.
	 */
	private int createRandomRegistry() throws Exception {
	
		int port = 0;
        ServerSocket so = null;
		
		FileChannel channel = null;
		FileLock lock = null;
		RandomAccessFile raFile = null;
		boolean exist = false;
		try {
			int retry = 0;
			// Each pass reopens the lock file, so a file removed by another process is created
			// again.
			do {
				// lock 파일로 registry 생성을 프로세스 간에 직렬화한다.
				File fs = new File(new File(TMPDIR), BATCH_REGISTRY_CREATE_LOCK);
				exist = fs.exists();
				raFile = new RandomAccessFile(fs, "rw");
				channel = raFile.getChannel();
				lock = channel.tryLock();
				if(lock != null){
					 // get a free port by binding to port 0
                    so = new ServerSocket(port);                    
                    // port is still 0 on the first bind, so the OS assigns a free ephemeral port,
                    // which is read back and the socket closed before the registry binds it.
                    port = so.getLocalPort();
                    so.close();
                    so = null;

                    LocateRegistry.createRegistry(port);
                    
					// A newly created lock file is opened to all users, so processes run by other
					// accounts can open and lock it too.
					if(!exist){
						fs.setReadable(true, false);
						fs.setWritable(true, false);
						fs.setExecutable(true, false);
					}

					break;
				}else{
					raFile.close();
					synchronized (this) {
						wait(2000);
					}
					
					retry++;
					if(retry >= MAX_RETRY)
						break;
				}
			} while(true);
			
			// port is still 0 only when all MAX_RETRY attempts failed to get the lock.
			if(port == 0)
				throw new IllegalStateException("can not create management registry.");
			
		}finally {
			// Releasing in this order (lock, channel, file) frees the lock for other processes on
			// every exit path, including exceptions.
			if(lock != null)
				lock.release();
			
			if(channel != null)
				channel.close();
			
			if(raFile != null)
				raFile.close();
			
			if(so != null)
				so.close();
		}	
		
		return port;
	}
	
	static {

		// Each set contains only ASCII code points below 128, matching the 128-bit size the sets
		// were created with.
		for (char ch = '0'; ch <= '9'; ch++) {
			numericBitSet.set(ch);
		}

		for (char ch = 'A'; ch <= 'Z'; ch++) {
			alphaBitSet.set(ch);
		}

		for (char ch = 'a'; ch <= 'z'; ch++) {
			alphaBitSet.set(ch);
		}

		alphaNumericBitSet.or(alphaBitSet);
		alphaNumericBitSet.or(numericBitSet);

		protocolBitSet.or(alphaNumericBitSet);
		protocolBitSet.set('+');
		protocolBitSet.set('-');

		hostNameBitSet.or(alphaNumericBitSet);
		hostNameBitSet.set('-');
		hostNameBitSet.set('.');

		// 현재 사용중인 tmp root directory 를 설정.
		TMPDIR = System.getProperty("java.io.tmpdir");

	}
	
	/**
	 * This method behaves contrary to String.indexOf() and substring(), treating no occurrence of the char as the end
	 * of a hypothetical String. That is how it is used in the context of parsing in this class.
	 */
	private static int indexOf(String s, char c, int fromIndex) {
		int index = s.indexOf(c, fromIndex);
		// A missing character maps to the string length, so callers' regionMatches at that
		// position fails and their scans end instead of seeing -1.
		if (index < 0) {
			return s.length();
		} else {
			return index;
		}
	}

	/**
	 * Returns smallest index in the given String s, greater than or equal to fromIndex, of a character that is
	 * <em>not</em> in the given set. If no such character exists, returns the larger of fromIndex and s.length().
	 */
	private static int indexOfFirstNotInSet(String s, BitSet set, int fromIndex) {
		// Example: for "9999/app" from index 0, the scan stops at '/' and returns 4.
		final int slen = s.length();
		int i = fromIndex;
		char c;
		for (; i < slen; i++) {
			c = s.charAt(i);
			// Characters at or above 0x80 end the scan at once, so only ASCII code points are
			// looked up in the set.
			if (c >= 0x80 || !set.get(c)) {
				break;
			}
		}
		return i;
	}
	
}
