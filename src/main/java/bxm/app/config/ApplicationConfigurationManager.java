/*
 * Creates Application objects either from a bxm-application.xml URL or from an already parsed
 * BxmApplication, and in both cases hands construction and optional initialization to
 * ApplicationConfigurer.applyConfiguration. The URL path parses the file with JAXB, validated
 * against the given schema. The framework-instance path then copies the instance's data source,
 * data access and deferred contexts, rollback names and the instance itself onto the application.
 * Any Throwable from either path is logged and rethrown as ApplicationConfigurationException.
 */
package bxm.app.config;

import bxm.Configurable;
import bxm.app.Application;
import bxm.app.DeployedApplication;
import bxm.app.StandAloneDeployedApplication;
import bxm.common.instance.config.BxmApplication;
import bxm.instance.FrameworkInstance;
import bxm.instance.loader.classloader.ref.ClassLoaderRef;

import java.io.InputStream;
import java.net.URL;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ApplicationConfigurationManager 클래스는 <bxm-application.xml> 파일로부터 application 객체를 생성한다.
 * 
 *
 */
public abstract class ApplicationConfigurationManager {
	/**
	 * Shared by both static configure methods for logging failures.
	 */
	static final Logger logger = LoggerFactory.getLogger(ApplicationConfigurationManager.class);
	/**
	 * 설정파일을 읽어들여 {@link bxm.app.Application} 객체를 생성하고 설정 객체를 지정한다.
     * 
     * @param configurationURL
     *            bxm-application.xml.
     * @param schemaURL
     *            schema.
     * @param initialize
     *            initialize 콜 여부
     * @param ref
     *            class loader.
     * @throws ApplicationConfigurationException
     *             configuring bxm application runtime error.
     */
    public static final Application configure(URL configurationURL, URL schemaURL, boolean initialize, ClassLoaderRef ref) throws ApplicationConfigurationException {
        Application application = null;
        try {
            JAXBContext jaxbContext = JAXBContext.newInstance(Configurable.APPLICATION_JAXB_CONTEXT_CLASS);
            SchemaFactory sfac = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
            // Setting the schema on the unmarshaller makes unmarshal validate the document, so a
            // file that does not match schemaURL fails here.
            Schema schema = sfac.newSchema(schemaURL);
            Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
            unmarshaller.setSchema(schema);
            // external entity 를 해석하지 않는 reader 로 설정파일을 읽는다.
            XMLInputFactory xif = XMLInputFactory.newFactory();
            xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            BxmApplication conf;
            InputStream configStream = configurationURL.openStream();
            try {
                // The URL's external form is passed as the system id of the stream. The stream is
                // closed in finally even when unmarshalling fails.
                XMLStreamReader reader = xif.createXMLStreamReader(configurationURL.toExternalForm(), configStream);
                conf = (BxmApplication) unmarshaller.unmarshal(reader);
            } finally {
                configStream.close();
            }
            // No framework instance is passed on this path.
            application = new ApplicationConfigurer().applyConfiguration(null, conf, Application.class, ref, initialize);
            // The parsed configuration is attached only after applyConfiguration, including any
            // initialization, has returned.
            application.setConfiguration(conf);
        } catch (Throwable th) {
        	// Catching Throwable wraps errors as well as exceptions, keeping the cause and its
        	// message.
        	logger.error("requested application configuration with resource [{}] schema [{}] is failed.", configurationURL, schemaURL, th);
            throw new ApplicationConfigurationException(th.getMessage(), th);
        }

        return application;
    }

    /**
     * 설정 객체로부터 {@link bxm.app.Application} 객체를 생성하고 framework instance 의 정보를 지정한다.
     * 
     * @param frameworkInstance
     *            framework instance.
     * @param conf
     *            bxm application configuration object.
     * @param initialize
     *            initialization 실행 여부.
     * @param ref
     *            class loader.
     * @throws ApplicationConfigurationException
     *             configuring application error occur.
     */
    public static final Application configure(FrameworkInstance frameworkInstance, BxmApplication conf, boolean initialize, ClassLoaderRef ref) throws ApplicationConfigurationException {
        Application application = null;
        try {
            // A standalone framework instance selects StandAloneDeployedApplication as the
            // required type; otherwise DeployedApplication is used.
            application = new ApplicationConfigurer().applyConfiguration(frameworkInstance, conf, (Class<? extends DeployedApplication>) (frameworkInstance.isStandalone() ? StandAloneDeployedApplication.class : DeployedApplication.class), ref,
                    initialize);
            // These framework settings are copied only after applyConfiguration returns, so this
            // method has not set them while any initialization runs.
            application.setContainerDataSource(frameworkInstance.getDatasource());
            application.setDataAccessContext(frameworkInstance.getDataAccessContext());
            application.setDeferredContext(frameworkInstance.getDeferredContext());
            application.setFrameworkInstance(frameworkInstance);
            application.setTransactionRollbackForNames(frameworkInstance.getInstanceContext().getRollbackForNames());
            application.setTransactionNoRollbackForNames(frameworkInstance.getInstanceContext().getNoRollbackForNames());
            application.setConfiguration(conf);
        } catch (Throwable th) {
            logger.error("requested application configuration  is failed.", th);
            throw new ApplicationConfigurationException(th.getMessage(), th);
        }

        return application;
    }

}
