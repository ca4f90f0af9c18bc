/*
 * Builds the external-interface executors described in system-interface.xml once, when the class
 * is initialized, and hands them out by interface type and id. The static initializer unmarshals
 * that file against the bundled schema. It then creates the rule (Brms) executor and one executor
 * for each Link and Eai entry that names an executor class, and stores them in the static fields.
 * Each create method loads the class reflectively, copies same-named config fields onto the
 * instance, and attaches trace and message-trace objects when the executor supports them. The Link
 * and Eai executors then get afterPropertiesSet when they implement Initializing. The
 * getEisExecutor methods only read these fields, so an executor that failed to build shows up as
 * NotSupportedEISException at lookup time.
 */
package bxm.inf;

import bxm.Configurable;
import bxm.common.instance.config.BxmInterface;
import bxm.common.instance.config.InterfaceMessageTraceType;
import bxm.common.instance.config.InterfaceTraceType;
import bxm.common.instance.config.InterfaceType;
import bxm.common.util.ClassUtils;
import bxm.common.util.StringUtils;
import bxm.inf.trace.InterfaceMessageTrace;
import bxm.inf.trace.InterfaceMessageTraceable;
import bxm.inf.trace.InterfaceTrace;
import bxm.inf.trace.InterfaceTraceable;
import bxm.inf.trace.TraceExcludeRegexPatternFilter;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * EISExecutorを起動するためのファクトリクラスです。
 * 
 */
public abstract class EISExecutorFactory {
	
	
	private static Logger logger = LoggerFactory.getLogger(EISExecutorFactory.class);
	
	/**
	 * Assigned by createBrmsExecutor as soon as the instance is created. It stays null when no
	 * Brms executor class is configured or loading it fails, but a later failure in trace setup
	 * leaves it set.
	 */
	private static EISExecutor EIS_RULE_EXECUTOR;
	
	/**
	 * Keyed by Eai config id; a repeated id overwrites the earlier executor because put replaces
	 * the entry.
	 */
	private static Map<String, EISExecutor> EIS_EAI_EXECUTORS = new HashMap<String, EISExecutor>();
	
	/**
	 * Keyed by Link config id; a repeated id overwrites the earlier executor, as with the Eai map.
	 */
	private static Map<String, EISExecutor> EIS_LINK_EXECUTORS = new HashMap<String, EISExecutor>();
	
	static {
		/*
		 * 外部インターフェースのExecutorを事前に作成します。
		 */
		try {
			// Any failure here (missing file, schema violation, bad JAXB class) skips to the outer
			// catch, leaving all three registries empty.
			JAXBContext jaxbContext = JAXBContext.newInstance(Configurable.INTERFACE_JAXB_CONTEXT_CLASS);
			SchemaFactory  sfac = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
			// The schema is resolved through this class's loader, while the configuration itself
			// comes from the thread context class loader.
			URL schemaUrl = EISExecutorFactory.class.getClassLoader().getResource("bxm/common/instance/config/bxm-interface-1.0.xsd");
			Schema schema = sfac.newSchema(schemaUrl);
			Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
			unmarshaller.setSchema(schema);
			URL configUrl = Thread.currentThread().getContextClassLoader().getResource("system-interface.xml");
			BxmInterface conf = (BxmInterface)unmarshaller.unmarshal(configUrl);
			InterfaceType interfaceConfig = conf.getInterface();
			
			
			//Brms用Executorを作成
			InterfaceType.Brms brms = interfaceConfig.getBrms();
			// A Brms section without an executor class name produces no rule executor.
			if(brms != null && StringUtils.hasText(brms.getExecutorClassname())){
				try {
					// Each executor is built inside its own try, so one bad entry is logged and
					// the remaining entries are still created.
					createBrmsExecutor(brms);
				}catch(Exception e) {
					// SLF4J treats a trailing Throwable in the argument array as the exception to
					// log, so only the class name fills the placeholder.
					logger.warn("eis executor[{}] can not be prepared.", new Object[]{brms.getExecutorClassname(), e});
				}
			}
			//Link用Executorを作成
			List<InterfaceType.Link> links = interfaceConfig.getLink();
			if(links != null && links.size() > 0) {
				for(InterfaceType.Link link : links) {
					// Link entries with a blank executor class name are skipped and never
					// registered.
					if(StringUtils.hasText(link.getExecutorClassname())) {
						try {
							// The map entry is added only if creation completes; a throwing entry
							// leaves its id unregistered.
							EIS_LINK_EXECUTORS.put(link.getId(), createLinkExecutor(link));
						}catch(Exception e) {
							logger.warn("eis executor [{}] can not be prepared.", new Object[]{link.getExecutorClassname(), e});
						}
					}
				}
			}
			//Eai用Executorを作成
			List<InterfaceType.Eai> eais = interfaceConfig.getEai();
			if(eais != null && eais.size() > 0) {
				for(InterfaceType.Eai eai : eais) {
					// Eai entries with a blank executor class name are skipped and never
					// registered.
					if(StringUtils.hasText(eai.getExecutorClassname())) {
						try {
							EIS_EAI_EXECUTORS.put(eai.getId(), createEaiExecutor(eai));
						}catch(Exception e) {
							logger.warn("eai executor [{}/{}] can not be prepared.", new Object[]{eai.getId(), eai.getExecutorClassname(), e});
						}
					}
				}
			}
			
		}catch(Throwable th) {
			// Catching Throwable keeps class initialization from failing; every later lookup then
			// throws NotSupportedEISException.
			logger.error("interface executor configuration failed.", th);
		}
		
	}
	
	
	/**
	 * Eai/Linkインターフェースのファクトリメソッド
	 * @param type インターフェースタイプ{@link ExternalInteraction.EIS_TYPES}
	 * @param id インターフェースID
	 * @return インターフェースEISExecutor
	 * @throws NotSupportedEISException 指定のインターフェースExecutorがサポートされていない
	 */
	public static EISExecutor getEisExecutor(final int type, final String id) throws NotSupportedEISException {
		// Both the type and the id must match. For example, type EIS_EAI with the id of a Link
		// entry, or type EIS_BRMS, falls through to the exception.
		if(ExternalInteraction.EIS_TYPES.EIS_EAI == type && EIS_EAI_EXECUTORS.containsKey(id)) {
			return EIS_EAI_EXECUTORS.get(id);
		}else if(ExternalInteraction.EIS_TYPES.EIS_LINK == type && EIS_LINK_EXECUTORS.containsKey(id)) {
			return EIS_LINK_EXECUTORS.get(id);
		}else {
			throw new NotSupportedEISException("requested eis type is not supported.");
		}
	}
	
	/**
	 * Brmsインターフェースのファクトリメソッド
	 * @param type インターフェースタイプ{@link ExternalInteraction.EIS_TYPES}
	 * @return インターフェースEISExecutor
	 * @throws NotSupportedEISException 指定のインターフェースExecutorがサポートされていない
	 */
	public static EISExecutor getEisExecutor(final int type) throws NotSupportedEISException {
		// Only EIS_BRMS is served here, and only when the rule executor was created.
		if(ExternalInteraction.EIS_TYPES.EIS_BRMS == type && EIS_RULE_EXECUTOR != null) {
			return EIS_RULE_EXECUTOR;
		}else {
			throw new NotSupportedEISException("requested eis type is not supported.");
		}
	}
	
	/**
	 * EAIインターフェースのEISExecutorを作成します。
	 * @param eai EAIインターフェース設定
	 * @return EISExecutor
	 * @throws Exception EISExecutorが作成されなかった
	 */
	private static EISExecutor createEaiExecutor(final InterfaceType.Eai eai) throws Exception {
		//EISExecutor実装クラスを取得
		Class<?> clazz = EISExecutorFactory.class.getClassLoader().loadClass(eai.getExecutorClassname());
		//EISExecutorインスタンスの作成
		EISExecutor executor = (EISExecutor)clazz.newInstance();
		//設定されたfieldsを取得
		Field[] confFields = eai.getClass().getDeclaredFields();
		//ExecutorのField一覧を取得
		Field[] targetFields = clazz.getDeclaredFields();
		
		// Maps field name to field for the executor class's own declared fields; inherited fields
		// are not included. Fields that ClassUtils.isAssignable matches against InterfaceTrace are
		// left out, so the copy loop cannot touch them.
		Map<String, Field> fieldMap = new HashMap<String, Field>();
		//EISTraceを除いて、Field一覧を作成
		for(Field field : targetFields) {
			if(!ClassUtils.isAssignable(InterfaceTrace.class, field.getType())) {
				fieldMap.put(field.getName(), field);
			}
		}
		//設定されたfieldsをfor
		for(Field confField : confFields) {
			//Executorに対象フィールドが存在する場合
			if(fieldMap.containsKey(confField.getName())) {
				// Config values are copied by field name as-is. If the types are incompatible, set
				// throws and this executor is not registered.
				Field targetField = fieldMap.get(confField.getName());
				//アクセス権を強制設定
				targetField.setAccessible(true);
				//読み取り権強制設定
				confField.setAccessible(true);
				
				// Every matched field except environment is copied directly.
				if(!"environment".equals(confField.getName())) {
					targetField.set(executor, confField.get(eai));
				}else {
					//environmentフィールドの処理
					String env = eai.getEnvironment();
					if(StringUtils.hasText(env)) {
						Hashtable<String, String> ht = new Hashtable<>();
						// Environment text is split into lines on the platform line separator, and
						// each line is read as key=value. For example, "host=a" and "port=1" on
						// two lines give {host=a, port=1}.
						String[] envs = StringUtils.tokenizeToStringArray(env, System.getProperty("line.separator"));
						if(envs != null) {
							for(String pms : envs) {
								String[] pmss = StringUtils.split(pms, "=");
								// Lines that do not split into exactly two parts are dropped
								// silently.
								if(pmss != null && pmss.length == 2) {
									ht.put(pmss[0], pmss[1]);
								}
							}
						}
						// The executor's environment field must accept a Hashtable. A blank
						// environment leaves that field untouched.
						targetField.set(executor, ht);
					}
				}
				
			}
		}
		//Traceを処理
		InterfaceTraceType traceConf = eai.getTrace();
		// A trace config is ignored when the executor does not implement InterfaceTraceable.
		if(traceConf != null && executor instanceof InterfaceTraceable) {
			//Traceインスタンス作成
			InterfaceTrace trace = (InterfaceTrace)EISExecutorFactory.class.
					getClassLoader().loadClass(traceConf.getClassname()).newInstance();
			//exclude-filterを処理
			List<TraceExcludeRegexPatternFilter> exFilters = new LinkedList<TraceExcludeRegexPatternFilter>();
			// Each exclude filter becomes one regex filter, kept in config order.
			List<InterfaceTraceType.ExcludeFilter> filterConfs = traceConf.getExcludeFilter();
			for(InterfaceTraceType.ExcludeFilter exConf : filterConfs) {
				TraceExcludeRegexPatternFilter exFilter = new TraceExcludeRegexPatternFilter();
				exFilter.setPattern(exConf.getRegExpression());
				exFilters.add(exFilter);
			}
			trace.setExcludeRegexFilter(exFilters);
			
			((InterfaceTraceable)executor).setInterfaceTrace(trace);;
		}
		//MessageTraceを処理
		InterfaceMessageTraceType msgTraceConf = eai.getMessageTrace();
		// A message-trace config is ignored unless the executor implements
		// InterfaceMessageTraceable.
		if(msgTraceConf != null && executor instanceof InterfaceMessageTraceable) {
			InterfaceMessageTrace trace = (InterfaceMessageTrace)EISExecutorFactory.class.
					getClassLoader().loadClass(msgTraceConf.getClassname()).newInstance();
			((InterfaceMessageTraceable)executor).setInterfaceMessageTrace(trace);
		}
		
		// Runs last, after fields and traces are set, so the initializer sees the complete
		// configuration.
		if(executor != null && executor instanceof Initializing) {
			((Initializing)executor).afterPropertiesSet();
		}
		
		return executor;
	}
	
	/**
	 * BRMSインターフェースのEISExecutorを作成します。
	 * @param brms BRMSインターフェース設定
	 * @throws Exception EISExecutorが作成されなかった
	 */
	private static void createBrmsExecutor(final InterfaceType.Brms brms) throws Exception {
		//EISExecutor実装クラスを取得
		@SuppressWarnings("unchecked")
		Class<EISExecutor> clazz = (Class<EISExecutor>)EISExecutorFactory.class.getClassLoader().loadClass(brms.getExecutorClassname());
			
		//EISExecutorインスタンスの作成
		EIS_RULE_EXECUTOR = clazz.newInstance();
		//Traceを処理
		InterfaceTraceType traceConf = brms.getTrace();
		// Same trace setup as for Eai, but applied to the shared static field.
		if(traceConf != null && EIS_RULE_EXECUTOR instanceof InterfaceTraceable) {
			//Traceインスタンス作成
			InterfaceTrace trace = (InterfaceTrace)EISExecutorFactory.class.
					getClassLoader().loadClass(traceConf.getClassname()).newInstance();
			//exclude-filterを処理
			List<TraceExcludeRegexPatternFilter> exFilters = new LinkedList<TraceExcludeRegexPatternFilter>();
			List<InterfaceTraceType.ExcludeFilter> filterConfs = traceConf.getExcludeFilter();
			for(InterfaceTraceType.ExcludeFilter exConf : filterConfs) {
				TraceExcludeRegexPatternFilter exFilter = new TraceExcludeRegexPatternFilter();
				exFilter.setPattern(exConf.getRegExpression());
				exFilters.add(exFilter);
			}
			trace.setExcludeRegexFilter(exFilters);
			
			((InterfaceTraceable)EIS_RULE_EXECUTOR).setInterfaceTrace(trace);;
		}
		//MessageTraceを処理
		InterfaceMessageTraceType msgTraceConf = brms.getMessageTrace();
		// The rule executor gets its message trace here. Unlike the Eai and Link executors,
		// afterPropertiesSet is never called for it.
		if(msgTraceConf != null && EIS_RULE_EXECUTOR instanceof InterfaceMessageTraceable) {
			InterfaceMessageTrace trace = (InterfaceMessageTrace)EISExecutorFactory.class.
					getClassLoader().loadClass(msgTraceConf.getClassname()).newInstance();
			((InterfaceMessageTraceable)EIS_RULE_EXECUTOR).setInterfaceMessageTrace(trace);
		}
	}
	
	/**
	 * LinkインターフェースのEISExecutorを作成します。
	 * @param link Linkインターフェース設定
	 * @return EISExecutor
	 * @throws Exception EISExecutorが作成されなかった
	 */
	private static EISExecutor createLinkExecutor(final InterfaceType.Link link) throws Exception {
		//EISExecutor実装クラスを取得
		Class<?> clazz = EISExecutorFactory.class.getClassLoader().loadClass(link.getExecutorClassname());
		//EISExecutorインスタンスの作成
		EISExecutor executor = (EISExecutor)clazz.newInstance();
		//設定されたfieldsを取得
		Field[] confFields = link.getClass().getDeclaredFields();
		//ExecutorのField一覧を取得
		Field[] targetFields = clazz.getDeclaredFields();
		
		// Same name-to-field map as for Eai, excluding the fields matched against InterfaceTrace.
		Map<String, Field> fieldMap = new HashMap<String, Field>();
		//EISTraceを除いて、Field一覧を作成
		for(Field field : targetFields) {
			if(!ClassUtils.isAssignable(InterfaceTrace.class, field.getType())) {
				fieldMap.put(field.getName(), field);
			}
		}
		//設定されたfieldsをfor
		for(Field confField : confFields) {
			//Executorに対象フィールドが存在する場合
			if(fieldMap.containsKey(confField.getName())) {
				Field targetField = fieldMap.get(confField.getName());
				//アクセス権を強制設定
				targetField.setAccessible(true);
				//読み取り権強制設定
				confField.setAccessible(true);
				
				// Unlike Eai, every matched field is copied directly, including any field named
				// environment.
				targetField.set(executor, confField.get(link));
				
			}
		}
		//Traceを処理
		InterfaceTraceType traceConf = link.getTrace();
		// The trace and its exclude filters are attached only for InterfaceTraceable executors.
		if(traceConf != null && executor instanceof InterfaceTraceable) {
			//Traceインスタンス作成
			InterfaceTrace trace = (InterfaceTrace)EISExecutorFactory.class.
					getClassLoader().loadClass(traceConf.getClassname()).newInstance();
			//exclude-filterを処理
			List<TraceExcludeRegexPatternFilter> exFilters = new LinkedList<TraceExcludeRegexPatternFilter>();
			List<InterfaceTraceType.ExcludeFilter> filterConfs = traceConf.getExcludeFilter();
			for(InterfaceTraceType.ExcludeFilter exConf : filterConfs) {
				TraceExcludeRegexPatternFilter exFilter = new TraceExcludeRegexPatternFilter();
				exFilter.setPattern(exConf.getRegExpression());
				exFilters.add(exFilter);
			}
			trace.setExcludeRegexFilter(exFilters);
			
			((InterfaceTraceable)executor).setInterfaceTrace(trace);;
		}
		//MessageTraceを処理
		InterfaceMessageTraceType msgTraceConf = link.getMessageTrace();
		// A message-trace config is ignored unless the executor implements
		// InterfaceMessageTraceable.
		if(msgTraceConf != null && executor instanceof InterfaceMessageTraceable) {
			InterfaceMessageTrace trace = (InterfaceMessageTrace)EISExecutorFactory.class.
					getClassLoader().loadClass(msgTraceConf.getClassname()).newInstance();
			((InterfaceMessageTraceable)executor).setInterfaceMessageTrace(trace);
		}
		
		// Called after all reflective setup is finished.
		if(executor != null && executor instanceof Initializing) {
			((Initializing)executor).afterPropertiesSet();
		}
		
		return executor;
	}
	
	
	
}
