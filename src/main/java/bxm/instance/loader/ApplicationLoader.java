package bxm.instance.loader;

import bxm.InterceptorDefinition;
import bxm.app.ApplicationInitializerReference;
import bxm.instance.config.ApplicationLoadingMode;
import bxm.instance.instrument.Instrument;
import bxm.instance.loader.resource.ResourceLoader;

import java.net.URL;
import java.util.List;
import java.util.Set;

/**
 * {@link ApplicationDeployer} 설정 정보를 갖는 bean 객체
 * 
 */
public interface ApplicationLoader {

    /**
     * 애플리케이션 배포시 개별 애플리케이션 별 독립적인 Snapshot을 생성해서 배포 지원함
     */
    public final static int LOADING_MODE_DEFAULT = 1;
    public final static int LOADING_MODE_HOT = 10;
    public final static int LOADING_MODE_TEPID = 11;
    public final static int LOADING_MODE_COLD = 12;

    /**
     * 최소 Refresh 간격
     */
    public final static long MIN_INTERVAL = 1000L * 4;
    /**
     * 기본 Refresh 간격
     */
    public final static long DEFAULT_INTERVAL = 1000L * 4;

    /**
     * ClassScanner 내부 관련 BXM Services interface 의 초기화를 제외 함
     */
    public final static int EXCLUDE_INIT_SERVICE = 1;

    /**
     * ClassScanner 내부 관련 BXM Bean Annotation 의 초기화를 제외 함
     */
    public final static int EXCLUDE_INIT_BEAN = 2;

    /**
     * Return loading mode for application.
     * 
     * @return the loading mode
     */
    public ApplicationLoadingMode getLoadingMode();

    /**
     * For using auto-deploy periodically, set the value is true. default value is false.
     * 
     * @return use auto deploy flag
     */
    public boolean isAutodeploy();

    /**
     * If unused services on application is ready for be true this value. default value is false.
     * 
     * @return defer service lazy init
     */
    public boolean isDeferredInit();

    /**
     * Check interval to deferred lazy init.<br>
     * Unit is milliseconds.<br>
     * default value is -1<br>
     * 
     * @return the deferred lazy init check interval
     */
    public long getDeferredInitInterval();

    /**
     * If bean's LazyInit is required, Set true value for this property. default value is false.
     *
     * @return lazyinit flag
     */
    public boolean isLazyInit();

    /**
     * Waiting for application loading process when http request is maked.
     * 
     * @return the request wait for deploy
     */
    public boolean isRequestWaitForDeploy();

    /**
     * Return proc time interval for applications will be refreshed. Unit is milliseconds.<br>
     * default value is 1000 * 4
     * 
     * @return the refresh interval
     */
    public long getRefreshInterval();

    /**
     * Return refresh expression for schedule framework. If this value is not null, instead of {@linkplain ApplicationLoader#getRefreshInterval()} value, this expression
     * will be used for refresh applications.<br>
     * default value is null.
     * 
     * @return the schedule expression
     */
    public String getScheduleExpression();

    /**
     * Return limit count per applications that will be run concurrently.<br>
     * default value is -1. that mean all applications run according to deploy order.<br>
     * If -1 value, job will be run simultaneously. if 0, ignore the applications.<br>
     * If positive value is, job will run concurrently. Other value, Count number as filler.
     * 
     * @return the default deployer proc limit
     */
    public int getDeployerProcLimit();

    /**
     * Return limit count for initialization time of applications that will be run concurrently.<br>
     * default value is -1. that mean all applications run according to deploy order.<br>
     * If -1 value, job will be run simultaneously. if 0, ignore the applications.<br>
     * If positive value is, job will run concurrently. Other value, Count number as filler.
     * 
     * @return the default deployer init limit
     */
    public int getDeployerInitLimit();

    /**
     * 서비스 registry용 database table 에 application UUID API를 사용해서 접근하고 업데이트 함.
     */
    public boolean useInternalRegistryForApplication();

    /**
     * 서비스 registry용 database table 에 instance UUID API를 사용해서 접근하고 업데이트 함.
     */
    public boolean useInternalRegistryForInstance();

    /**
     * ServiceProxy의 Filter 구성을 Properties 방식으로 정의했을때 통상적으로 runtime시에 Text parsing을 수행함.<br>
     * 매 invoke 시점마다 해당 작업을 수행할때 발생하는 부하를 caching 했다가 재사용함.
     */
    public boolean isCacheServiceIOProperties();

    /**
     * BXM 애플리케이션 container의 beanFactory에 사전 등록된 beanPostProcessor를 사용함. application에서 externals.xml에 중복 선언되지 않음.
     */
    public boolean isUseOnlyPredefinedBeanProcessors();

    /**
     * 애플리케이션에 대한 self-defence 를 구현 하기 위해서 데몬에 최초로 배포된 snapshot을 지속적으로 활용하는 방식을 사용함
     */
    public boolean isNouseSnapshot();

    /**
     * FrameworkApplicationLoader defaults this to false.
     */
    public boolean isSessionfactoryLazyinit();

    public boolean isUseLastmodifiedCache();

    /**
     * FrameworkApplicationLoader defaults this to 16 + 9 = 25 and the next one to 16. Neither
     * setter checks the range.
     */
    public int getInstrumentableMetadataCachesizePerApplication();

    public int getClassTransformerMetadataCachesizePerApplication();

    public String getApplicationHome();

    /**
     * FrameworkApplicationLoader keeps the passed set itself and may return null when no set was
     * given.
     */
    Set<String> getTargetApplications();

    void setTargetApplications(Set<String> targetApplications);

    public String getDeployedHome();

    public String[] getLibraryHome();

    public String[] getUserClasspath();

    /**
     * Built from getUserClasspath entries. An entry whose URL could not be created is left out, so
     * this list can be shorter than the configured paths.
     */
    public List<URL> getApplicableClasspath();

    /**
     * FrameworkApplicationLoader hands out its live list, so callers that add to it change the
     * loader's state.
     */
    public List<InterceptorDefinition> getClassLoaderLifecycleListeners();

    public Instrument getInstrument();

    public boolean isLazyInitFilteringRequired();

    /**
     * Exclude rules are checked before include rules, and the first exclude match returns false.
     * With no match at all, or an error while reading metadata, the FrameworkApplicationLoader
     * result is false.
     */
    public boolean checkLazyInitRuleFilter(String typeName, ResourceLoader resourceLoader);

    public ApplicationInitializerReference getApplicationInitailizerReference();

    /**
     * 현재 애플리케이션이 참조하는 classLoader를 DelegateClassLoader 혹은 TomcatClassLoader로 얻는다.
     *
     * @return the class loader delegate
     */
    ClassLoaderDelegate getClassLoaderDelegate();
}
