/*
 * Static entry point through which application code reaches the running application, the current
 * trace context and the container's mode flags. Methods either delegate to the application
 * returned by ApplicationContextTrace.getCurrentApplication() or cast
 * ContextTrace.getCurrentContext() to ServiceTraceContextImpl and read or update it. The batch,
 * online and timing flags are read from system properties once, when the class loads, and never
 * change afterwards. Both getBean overloads look for a context held by the calling class's loader
 * before using the shared one. While they run, they add their elapsed milliseconds to the trace
 * context's bean-factory access time.
 */
package bxm.container;

import bxm.app.LightweightApplicationContext;
import bxm.common.Context;
import bxm.common.ContextTrace;
import bxm.common.ServiceStatus;
import bxm.container.support.ApplicationContainerUtils;
import bxm.instance.NestedRuntimeException;
import bxm.instance.loader.classloader.internal.AbstractApplicationClassLoader;
import bxm.instance.message.Message;
import bxm.instance.message.MessageResolver;
import bxm.request.ContextHeader;
import bxm.transaction.jms.JmsConnector;

import java.lang.ref.WeakReference;
import java.util.Map;

import javax.sql.DataSource;

/**
 * 現在のアプリケーションおよびトレースコンテキストへのアクセスを提供するファサード。
 */
public class LApplicationContext {
    
    /** Stands in for sun.reflect.Reflection, gone since JDK 9: getCallerClass(n) is the class n frames up, reflection frames skipped. */
    private static final class CallerResolver extends SecurityManager {
        /**
         * Index 0 of getClassContext() is CallerResolver itself and index 1 is the class that
         * called this method, so depth counts frames from here; a depth beyond the stack length
         * throws ArrayIndexOutOfBoundsException.
         */
        Class<?> getCallerClass(int depth) { return getClassContext()[depth]; }
    }
    /**
     * Constructing a SecurityManager subclass does not install it, so this instance serves only as
     * a way to read the call stack and has no effect on permissions.
     */
    private static final CallerResolver callerResolver = new CallerResolver();

    /** BATCHを動作させるコンテナ。 */
    private static final boolean batchContext =
        Boolean.valueOf(System.getProperty(ApplicationContainerLoader.CONTAINER_FOR_BATCH));

    /** BATCHだが、所謂COJOBの状態であるコンテナ */
    private static boolean batchOnlineContext =
        Boolean.valueOf(System.getProperty(ApplicationContainerLoader.CONTAINER_FOR_BATCH_ONLINE));

    /** データアクセス時間の計測要否 */
    private static final boolean accrueDataAccessTime =
        Boolean.valueOf(System.getProperty("accrue.data.accesstime", "true"));
    
    /** ルールアクセス時間の計測要否 */
    private static final boolean accrueRuleAccessTime =
        Boolean.valueOf(System.getProperty("accrue.rule.accesstime", "false"));

    /** インタフェースアクセス時間の計測要否 */
    private static final boolean accrueInterfaceAccessTime =
        Boolean.valueOf(System.getProperty("accrue.interface.accesstime", "false"));

    /** Beanファクトリアクセス時間の計測要否 */
    private static final boolean accrueBeanfactoryAccessTime =
        Boolean.valueOf(System.getProperty("accrue.beanfactory.accesstime", "true"));


    /**
     * 現在有効なアプリケーションコンテキストを取得する。
     * @return アプリケーションコンテキスト
     */
    public static LightweightApplicationContext getCurrentApplicationContext() {
        // Resolved anew on every call, so the result follows whichever application
        // ApplicationContextTrace reports at the moment of the call.
        return ApplicationContextTrace.getCurrentApplication()
                .getLightweightApplicationContext();
    }

    /**
     * 現在有効なAPヘッダーを取得する。
     * @return AP ヘッダー
     */
    public static ContextHeader getCurrentApplicationHeader() {
        // The cast requires the current trace context to be a ServiceTraceContextImpl; any other
        // Context implementation raises ClassCastException here.
        return ((ServiceTraceContextImpl) ContextTrace.getCurrentContext()).getContextHeader();
    }

    /**
     * システム動作モードを取得する。
     *
     * @return システムモード
     */
    public static String getSystemMode() {
        // Same cast as getCurrentApplicationHeader; the mode string comes from the trace context,
        // not from the system properties read by this class.
        return ((ServiceTraceContextImpl) ContextTrace.getCurrentContext()).getSystemMode();
    }
    
    /**
     * コンテナのデータソースを取得する。
     * 
     * @return データソース
     */
    public static DataSource getContainerDataSource() {
        // Delegates to the current application, so each application can return its own data
        // source.
        return ApplicationContextTrace.getCurrentApplication()
                .getContainerDataSource();
    }

    
    /**
     * セットアップのバッチであるかどうか。
     * 
     * <pre>
     *  {@link bxm.container.ApplicationContainerLoader#CONTAINER_FOR_BATCH}のシステムプロパティで指定される。未指定の場合はfalse。
     *  
     * </pre>
     * 
     * @return バッチの場合は、true
     */
    public static boolean isBatchContext() {
        // Boolean.valueOf returns true only for "true" in any letter case, so an absent property
        // (null) or a value such as "yes" makes this false.
        return batchContext;
    }
    
    /**
     * セットアップの窓であるかどうか。
     * 
     * <pre>
     *  {@link bxm.container.ApplicationContainerLoader#CONTAINER_FOR_BATCH}のシステムプロパティで指定される。未指定の場合は窓(true)。
     *  
     * </pre>
     * 
     * @return 窓の場合は、true
     */
    public static boolean isOnlineContext() {
        // Always the negation of isBatchContext and independent of the batch-online flag, so a
        // COJOB container counts as batch here, not online.
        return !batchContext;
    }
    

    /**
     * データアクセス時間の計測要否取得
     * <pre>
     * true:し、falseはしない。default true。
     * 
     * </pre>
     * 
     * @return 要否
     */
    public static boolean isAccruedataaccesstime() {
        // The property defaults to "true", so timing stays on unless it is set to something other
        // than "true"; for example, "off" turns it off.
        return accrueDataAccessTime;
    }

    /**
     * ルールアクセス時間の計測要否取得
     * <pre>
     * true:し、falseはしない。default false。
     * 
     * </pre>
     * 
     * @return 要否
     */
    public static boolean isAccrueruleaccesstime() {
        // The default is "false", so only an explicit "true" (any case) enables it.
        return accrueRuleAccessTime;
    }

    /**
     * インタフェースアクセス時間の計測要否取得
     * <pre>
     * true:し、falseはしない。default false。
     * 
     * </pre>
     * 
     * @return 要否
     */
    public static boolean isAccrueinterfaceaccesstime() {
        return accrueInterfaceAccessTime;
    }

    /**
     * Beanファクトリアクセス時間の計測要否取得
     * <pre>
     * true:し、falseはしない。default true。
     * 
     * </pre>
     * 
     * @return 要否
     */
    public static boolean isAccruebeanfactoryaccesstime() {
        // Read by both getBean overloads in their finally blocks to decide whether to accrue
        // elapsed time.
        return accrueBeanfactoryAccessTime;
    }

    /**
     * JmsConnectorを取得する。
     * 
     * @return JmsConnector
     */
    public static JmsConnector getJmsConnector() {
        // Taken from the current application, like the data source.
        return ApplicationContextTrace.getCurrentApplication().getJmsConnector();
    }

    /**
     * Returns the current application's executor typed to ContextHeader; unlike the other
     * accessors here, it has no Javadoc.
     */
    public static RemoteServiceConnectedJmsExecutor<ContextHeader> getRemoteServiceConnectedJmsExecutor() {
        return ApplicationContextTrace.getCurrentApplication().getRemoteServiceConnectedJmsExecutor();
    }

    /**
     * message resolver
     * 
     * @param code
     *            code
     * @param bascArgs
     *            basic arguments
     * @param dtlArgs
     *            detailed arguments
     */
    public static void addMessage(String code, Object[] bascArgs, Object[] dtlArgs) {
        ContextHeader header = ((ServiceTraceContextImpl) ContextTrace.getCurrentContext()).getContextHeader();
        // With no header, the message is dropped without error and nothing is resolved.
        if (header == null) {
            return;
        }

        Message resolvedMessage = MessageResolver.resolveMessage(code, bascArgs, dtlArgs);
        // A false result from addMessage(Message) triggers the fallback below, which records code,
        // basic text and detail text through three separate header calls.
        if (!header.addMessage(resolvedMessage)) {
            // when the message could not be added, set code and messages separately.
            header.setMessageCode(code);
            header.addMessage(resolvedMessage.getBasicMessage());
            header.addDetailMessage(resolvedMessage.getDetailMessage());
        }
    }

    /**
     * 処理ステータスを更新する。
     * 
     * @param status
     *            ステータス
     * @param description
     *            ステータスの説明情報
     */
    public static void updateServiceStatus(ServiceStatus status, String description) {
        // No null check, so there must be a current trace context of type ServiceTraceContextImpl;
        // status and description are written as two independent calls.
        ServiceTraceContextImpl context = (ServiceTraceContextImpl) ContextTrace.getCurrentContext();
        context.setCurrentStatus(status);
        context.setCurrentStatusDescription(description);
    }

    /**
     * DataContainer
     * 
     * @return DataContainer
     */
    public static Map<Object, Object> getDataContainer() {
        // Unlike the other context accessors, this one tolerates a missing context or header and
        // returns null in both cases instead of failing on the cast.
        if (ContextTrace.getCurrentContext() != null) {
            ContextHeader header = ((ServiceTraceContextImpl) ContextTrace
                    .getCurrentContext()).getContextHeader();
            if(header == null){
                return null;
            }
            return header.getDataContainer();
        }

        return null;
    }

    
    /**
     * id指定を元に、BEANを取得する。
     * 
     * @param name id
     * @return 該当BEAN
     * @throws NestedRuntimeException Bean取得時例外。BEAN定義不備や未定義など。
     */
    public static Object getBean(String name) throws NestedRuntimeException {
        // The shared context must exist even when the bean will come from the caller's loader,
        // because this check runs before the caller is inspected.
        LightweightApplicationContext ctx =
            ApplicationContextTrace.getCurrentApplication().getLightweightApplicationContext();
        if (ctx == null) {
            throw new IllegalStateException("LightweightApplication is not prepared.");
        }
        Context traceContext = null;
        // The start time is taken before the lookup, so the finally block measures the whole
        // lookup, including one that throws.
        long now = System.currentTimeMillis();
        // getCallerClass(2) skips CallerResolver and getBean itself, giving the class that called
        // getBean. A bean from that caller's class-loader context takes precedence. The shared ctx
        // is used when the loader is not an AbstractApplicationClassLoader, holds no reference, or
        // its context has already been collected.
        try{
             //呼び出し元のクラスローダーがアプリケーションコンテキストを保持している場合は、そちらからBEANを取得する。
             @SuppressWarnings("deprecation")
             Class<?> caller = callerResolver.getCallerClass(2); //2nd level caller.
             ClassLoader classLoaderToUse = null;
             WeakReference<LightweightApplicationContext> applicationContextRef = null;
             LightweightApplicationContext applicationContext = null;
             // Each assignment inside the condition runs only if the test before it passed, so the
             // cast and get() are reached only for an AbstractApplicationClassLoader with a
             // non-null reference.
             if(caller != null && (classLoaderToUse = caller.getClassLoader()) instanceof AbstractApplicationClassLoader
                     && (applicationContextRef = ((AbstractApplicationClassLoader) classLoaderToUse).getApplicationContextRef()) != null
                     && (applicationContext = applicationContextRef.get()) != null){
                 // The caller's own context uses getBean, while the shared fallback below uses
                 // getBeanFromContext.
                 return applicationContext.getBean(name);
             } else{
                 return ctx.getBeanFromContext(name);
             }
        }finally{
            // Runs on both return and exception; in online mode with timing on, a lookup from 1000
            // ms to 1005 ms raises an accrued 12 ms to 17 ms, while batch mode adds nothing.
            if(!isBatchContext() //バッチでは計測しない
                    )
                if(accrueBeanfactoryAccessTime //アクセス時間を蓄積するよう設定されている場合のみ
                        && (traceContext = ContextTrace.getCurrentContext()) != null){
                ((ServiceTraceContextImpl)traceContext).setBeanfactoryAccessTime(traceContext.getBeanfactoryAccessTime() + (System.currentTimeMillis() - now));
            }
        }
    }

    /**
     * idを持たない場合のBEANの取得。同一BEAN実体が複数定義されている場合はExceptionとなるため注意。
     * 
     * @param requiredType 取得すべきBeanの型
     * @return type のクラス
     * @throws NestedRuntimeException Bean取得時例外。BEAN定義不備や未定義など。
     * @param <T> 
     */
    public static <T> T getBean(Class<T> requiredType) throws NestedRuntimeException {
        // The type-based lookup follows the same order: shared context check, start time, caller
        // loader, fallback, timing.
        LightweightApplicationContext ctx = ApplicationContextTrace.getCurrentApplication().getLightweightApplicationContext();
        if (ctx == null) {
            throw new IllegalStateException("LightweightApplication is not prepared.");
        }
        Context traceContext = null;
        long now = System.currentTimeMillis();
        try{
             //呼び出し元のクラスローダーがアプリケーションコンテキストを保持している場合は、そちらからBEANを取得する。
             @SuppressWarnings("deprecation")
             Class<?> caller = callerResolver.getCallerClass(2); //2nd level caller.
             ClassLoader classLoaderToUse = null;
             WeakReference<LightweightApplicationContext> applicationContextRef = null;
             LightweightApplicationContext applicationContext = null;
             // Same precedence rule as the name-based overload; only the lookup key differs.
             if(caller != null && (classLoaderToUse = caller.getClassLoader()) instanceof AbstractApplicationClassLoader
                     && (applicationContextRef = ((AbstractApplicationClassLoader) classLoaderToUse).getApplicationContextRef()) != null
                     && (applicationContext = applicationContextRef.get()) != null){
                 return applicationContext.getBean(requiredType);
             } else{
                 return ctx.getBeanFromContext(requiredType);
             }
        }finally{
            // Same accrual rule as the name-based overload, so both forms of getBean add to the
            // same counter.
            if(!isBatchContext() //バッチでは計測しない
                    )
                if(accrueBeanfactoryAccessTime //アクセス時間を蓄積するよう設定されている場合のみ
                        && (traceContext = ContextTrace.getCurrentContext()) != null){
                ((ServiceTraceContextImpl)traceContext).setBeanfactoryAccessTime(traceContext.getBeanfactoryAccessTime() + (System.currentTimeMillis() - now));
            }
        }
    }
    
    /**
     * 現在のコンテキストが独立起動のバッチであるかどうか。
     * <pre>
     * バッチコンテナであり、かつ窓に組み込まれたバッチ(COJOB)でない場合が該当する。
     * </pre>
     * 
     * @see #isBatchContext()
     * @see #isBatchContextInContainer()
     * @return 独立起動のBATCHの場合は、true。
     */
    public static boolean isBatchContextInStandAlone() {
       // Worked cases: batch true and batch-online false gives true; both true gives false; batch
       // false gives false whatever the batch-online flag is.
       boolean isStandAloneBatch = false;
       if(batchContext && !batchOnlineContext){
           isStandAloneBatch = true;
       }
       return isStandAloneBatch;
    }

    /** 
     * 現在のコンテキストが オンライン窓に、バッチ(COJOB)が組み込まれた コンテナであるかどうか。
     * <pre>
     * {@link bxm.container.ApplicationContainerLoader#CONTAINER_FOR_BATCH_ONLINE}のシステムプロパティで指定される。
     * <b>{@link #isBatchContext()}とは結果の意味が異なる。実装時に注意すること。</b>
     * </pre>
     * 
     * @see #isBatchContext()
     * @see #isBatchContextInStandAlone()
     * @return 窓に組込まれたバッチ(COJOB)によるスレッド起動のコンテナの場合は、true
     */
    public static boolean isBatchContextInContainer() {
        // Read from its own property, so it can be true while isBatchContext is false; callers
        // must not treat it as a variant of isBatchContext.
        return batchOnlineContext;
    }

    /**
     * 実行されたSQLのうち最新のものを取得する。
     * 
     * @return null、もしくはSQL
     */
    public static String getRecentSql() {
        // Same cast rule as the other trace accessors; the value is whatever SQL the trace context
        // last recorded, or null.
        return ((ServiceTraceContextImpl) ContextTrace.getCurrentContext()).getSql();
    }

    /**
     * このAPを実行するコンテナのドメインIDを取得する。
     * @return コンテナのドメインID
     */
    public static String getDomainId() {
        // Obtained from the application container via ApplicationContainerUtils rather than from
        // the current application or trace context.
        return ApplicationContainerUtils.getApplicationContainer().getDomainId();
    }
}
