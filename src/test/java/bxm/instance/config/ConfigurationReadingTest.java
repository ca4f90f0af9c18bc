package bxm.instance.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Hashtable;
import java.util.Locale;

import javax.sql.DataSource;
import javax.xml.bind.JAXBException;

import org.apache.commons.dbcp.BasicDataSource;
import org.junit.BeforeClass;
import org.junit.Test;

import bxm.app.Application;
import bxm.app.ApplicationClassPreloading;
import bxm.common.instance.config.BxmInstance;
import bxm.common.instance.config.DefaultableBoolean;
import bxm.common.instance.config.DeferredServiceExecutorType.DeferredServices.DeferredService;
import bxm.common.instance.config.EnvironmentType;
import bxm.common.instance.config.MessageSourceType;
import bxm.common.instance.config.OnOffType;
import bxm.common.logging.ApplicationLogLevel;
import bxm.container.ApplicationContainer;
import bxm.container.ApplicationContainerLoader;
import bxm.inf.EISExecutor;
import bxm.inf.EISExecutorFactory;
import bxm.inf.ExternalInteraction;
import bxm.instance.config.TypeFilterExp.Rule;
import bxm.instance.message.MessageSource;
import bxm.test.TestApps;

/** The instance, application and interface documents read by the framework's own readers, and the configurers fed from them. */
public class ConfigurationReadingTest {

	/** enc-password values in the test documents are "s3cret" encrypted under this key. */
	@BeforeClass
	public static void key() {
		System.setProperty("bxm.encrypt.key", "t1-key");
	}

	private static BxmInstance read(String config) throws Exception {
		return ApplicationContainerLoader.createConfigurationBindingObject(Paths.get("src/test/resources", config).toUri().toURL());
	}

	@Test
	public void readsAnInstanceDocumentFillingEverySection() throws Exception {
		BxmInstance conf = read("configs/t1-full.xml");
		EnvironmentType env = conf.getEnvironment();
		assertEquals("DOM1", conf.getDomainId());
		String[] props = bxm.common.util.StringUtils.tokenizeToStringArray(env.getSystemProperties(), System.getProperty("line.separator"));
		assertEquals("[t1.a=1, t1.b=x=y]", java.util.Arrays.toString(props));
		assertEquals(Integer.valueOf(2), env.getDatasource().getJdbcDatasource().getInitialiSize());
		assertEquals("jdbc/main", env.getDatasource().getJndiDatasource().getJndiName());
		assertEquals("jms/q", env.getJmsConnector().getDestination());
		EnvironmentType.Loader loader = env.getLoader();
		assertEquals(OnOffType.OFF, loader.getRegistry());
		assertEquals(OnOffType.ON, loader.getInstanceRegistry());
		assertEquals(25, loader.getApplicationInstrumentableMetadataCachesize());
		assertTrue(loader.getClassloaderDelegate().isParentFirst());
		assertEquals("**/*Test", env.getScannerSupport().getBasePackage().get(0).getExclude().get(0).getName());
		assertEquals("x.InstanceListener", env.getInstanceListener().get(0).getClassname());
		assertEquals(30, conf.getOnDemandBatch().getInitWorkers());
		assertEquals("bxm", conf.getManagement().getObjectname().getDomain());
		assertEquals(Long.valueOf(30000), conf.getContext().getForcedTimeout());
		assertEquals("x.Header", conf.getContext().getRequest().getHeaderClassname());
		assertEquals(DefaultableBoolean.DEFAULT, conf.getDataAccess().getIdentifyInject());
		assertEquals("main", conf.getDataAccess().getJndiDatasourceAliases().getAlias().get(0).getAlias());
		DeferredService second = conf.getDeferredServiceExecutor().getDeferredServices().getDeferredService().get(1);
		assertEquals("PROCESSING_RUNNING_TASK", conf.getDeferredServiceExecutor().getDeferredServices().getDeferredService().get(0).getShutdownMode().value());
		assertEquals(10, second.getMaxWorkerpoolSize());
		assertEquals(5000L, second.getRakeInterval());
		assertEquals("x.EL", conf.getMessageService().getServiceEndpoint().get(0).getExceptionListener().getClassName());
		assertTrue(conf.getBlackbox().isRecording());
		assertEquals(Integer.valueOf(100), conf.getChunkedResponse().getMinChunkedRecordCount());
		assertEquals("x.SL1", conf.getBatchContext().getStepListener().get(0).getClassname());
	}

	@Test
	public void rejectsADocumentThatBreaksTheSchema() throws Exception {
		File dir = Files.createTempDirectory("t1bad").toFile();
		String[] bad = { "<bxm-instance name='n'><description>no environment</description></bxm-instance>",
				new String(Files.readAllBytes(Paths.get("src/test/resources/configs/t1-full.xml")), StandardCharsets.UTF_8)
						.replace("max-active=\"20\"", "max-active=\"many\"") };
		for (String doc : bad) {
			File file = new File(dir, "bad.xml");
			Files.write(file.toPath(), doc.getBytes(StandardCharsets.UTF_8));
			try {
				ApplicationContainerLoader.createConfigurationBindingObject(file.toURI().toURL());
				fail("accepted: " + doc);
			} catch (JAXBException expected) {
			}
		}
	}

	@Test
	public void buildsTheDatasourceAndMessageSourceFromWhatWasRead() throws Exception {
		try (Connection owner = DriverManager.getConnection("jdbc:h2:mem:t1full;DB_CLOSE_DELAY=-1", "sa", "s3cret")) {
			BxmInstance conf = read("configs/t1-full.xml");
			// JDBC wins over JNDI, and the decrypted enc-password replaces the wrong plain one.
			DataSource ds = new DataSourceConfigurer().applyConfiguration(conf.getEnvironment().getDatasource(), DataSource.class, true);
			try (Connection con = ds.getConnection()) {
				assertTrue(con.isValid(1));
			}
			assertEquals(20, ((BasicDataSource) ds).getMaxIdle());

			File dir = Files.createTempDirectory("t1msg").toFile();
			File file = new File(dir, "msgs.properties");
			MessageSourceType msgConf = conf.getMessage();
			msgConf.getBasename().set(0, "file:" + new File(dir, "msgs").getPath());
			assertEquals("new", reloaded(msgConf, file));
			msgConf.setCacheSeconds(null);
			assertEquals("old", reloaded(msgConf, file));
		}
	}

	/** The message text after the file changed under a message source built from conf. */
	private static String reloaded(MessageSourceType conf, File file) throws Exception {
		Files.write(file.toPath(), "M1=x\nM1.basicmessage=old\n".getBytes(StandardCharsets.UTF_8));
		MessageSource source = new MessageSourceConfigurer().applyConfiguration(conf, MessageSource.class, true);
		assertEquals("old", source.getMessage("M1", Locale.getDefault()).getBasicMessage());
		Files.write(file.toPath(), "M1=x\nM1.basicmessage=new\n".getBytes(StandardCharsets.UTF_8));
		file.setLastModified(file.lastModified() + 5000);
		return source.getMessage("M1", Locale.getDefault()).getBasicMessage();
	}

	@Test
	public void deploysAnApplicationFromItsDescriptor() throws Exception {
		try (Connection owner = DriverManager.getConnection("jdbc:h2:mem:t1app;DB_CLOSE_DELAY=-1", "sa", "s3cret")) {
			ApplicationContainer container = TestApps.start("configs/standalone.xml", TestApps.home("t1app"));
			try {
				Application app = container.lookupApplication("t1app");
				assertSame(ApplicationLogLevel.DEBUG, app.getLogLevel());
				assertEquals(Rule.EXCLUDE, ((bxm.app.config.PreloadingTypeFilter) ((ApplicationClassPreloading) app.getPreloading())
						.getTypeFilters().get(1)).getRule());
				try (Connection con = app.getDataSource("t1ds").getDatasource().getConnection()) {
					assertTrue(con.isValid(1));
				}
			} finally {
				container.clearDeployHome();
			}
		}
	}

	@Test
	public void buildsInterfaceExecutorsFromSystemInterfaceXml() throws Exception {
		Thread th = Thread.currentThread();
		ClassLoader saved = th.getContextClassLoader();
		th.setContextClassLoader(new URLClassLoader(new URL[] { new File("src/test/resources/configs/t1-interface/").toURI().toURL() }, saved));
		try {
			Executor eai = (Executor) EISExecutorFactory.getEisExecutor(ExternalInteraction.EIS_TYPES.EIS_EAI, "E01");
			assertEquals("E01", eai.id);
			assertEquals(2, eai.environment.size());
			assertEquals("1234", eai.environment.get("port"));
			assertEquals("L01", ((Executor) EISExecutorFactory.getEisExecutor(ExternalInteraction.EIS_TYPES.EIS_LINK, "L01")).id);
		} finally {
			th.setContextClassLoader(saved);
		}
	}

	/** An interface executor receiving the configuration's fields by name. */
	public static class Executor implements EISExecutor {

		String id;

		Hashtable<String, String> environment;

		public <R extends bxm.omm.root.IOmmObject, S extends bxm.omm.root.IOmmObject> S execute(R request, Class<S> responseClass, String... optValues) {
			return null;
		}

		public <R extends bxm.omm.root.IOmmObject, S extends bxm.omm.root.IOmmObject> bxm.container.AsyncResponse<S> executeAsyncForWait(R request,
				Class<S> responseClass, long timeout, String... optValues) {
			return null;
		}

		public <R extends bxm.omm.root.IOmmObject> void executeAsync(R request, long timeout, String... optValues) {
		}
	}
}
