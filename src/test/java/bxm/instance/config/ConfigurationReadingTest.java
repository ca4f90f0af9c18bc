/*
 * Reads instance documents through ApplicationContainerLoader's JAXB binding, checks values from
 * every section, and expects schema violations to fail. Objects read from the documents are handed
 * to the datasource, loader and message-source configurers, whose built objects are then checked.
 * An application descriptor is read on its own, and an application is deployed from its
 * descriptor. The encryption key is set once before any test, because the documents hold encrypted
 * passwords. Tests that need a database first open a named H2 in-memory database and hold that
 * connection open while they run.
 */
package bxm.instance.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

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
import bxm.app.config.ApplicationConfigurationManager;
import bxm.app.config.PreloadingTypeFilter;
import bxm.container.ApplicationContainer;
import bxm.container.ApplicationContainerLoader;
import bxm.instance.config.TypeFilterExp.Rule;
import bxm.instance.filter.AspectJTypeFilter;
import bxm.instance.loader.FrameworkApplicationLoader;
import bxm.instance.loader.support.MetadataReader;
import bxm.instance.loader.support.SimpleMetadataReader;
import bxm.instance.message.MessageSource;
import bxm.test.TestApps;

/** The instance and application documents read by the framework's own readers, and the configurers fed from them. */
public class ConfigurationReadingTest {

	/** enc-password values in the test documents are "s3cret" encrypted under this key. */
	@BeforeClass
	public static void key() {
		// Set as a system property before any document is read, so that every configurer
		// decrypting an enc-password sees it.
		System.setProperty("bxm.encrypt.key", "t1-key");
	}

	private static BxmInstance read(String config) throws Exception {
		// Resolves config under src/test/resources and returns the bound root; documents that
		// break the schema fail here with JAXBException.
		return ApplicationContainerLoader.createConfigurationBindingObject(Paths.get("src/test/resources", config).toUri().toURL());
	}

	@Test
	public void anAspectjTypeFilterMatchesGroupedAlternatives() throws Exception {
		// Reads the metadata of TypeFilterExp's own class file, a class in bxm.instance.config
		// whose name ends in Exp.
		MetadataReader reader = new SimpleMetadataReader(TypeFilterExp.class.getResourceAsStream("TypeFilterExp.class"), null, null, null);
		// The grouped alternative holds through its bxm.instance branch; with bxm.container in its
		// place, the whole expression is false.
		assertTrue(new AspectJTypeFilter("(bxm.app..* || bxm.instance..*) && *..*Exp", null).match(reader, null));
		assertFalse(new AspectJTypeFilter("(bxm.app..* || bxm.container..*) && *..*Exp", null).match(reader, null));
	}

	@Test
	public void readsAnInstanceDocumentFillingEverySection() throws Exception {
		BxmInstance conf = read("configs/t1-full.xml");
		EnvironmentType env = conf.getEnvironment();
		assertEquals("DOM1", conf.getDomainId());
		// The system-properties text keeps the raw line t1.b=x=y, including its newline.
		assertTrue(env.getSystemProperties().contains("t1.b=x=y\n"));
		assertEquals(Integer.valueOf(2), env.getDatasource().getJdbcDatasource().getInitialiSize());
		assertEquals("jms/q", env.getJmsConnector().getDestination());
		EnvironmentType.Loader loader = env.getLoader();
		assertEquals(OnOffType.OFF, loader.getRegistry());
		assertEquals(OnOffType.ON, loader.getInstanceRegistry());
		assertEquals(25, loader.getApplicationInstrumentableMetadataCachesize());
		assertEquals("**/*Test", env.getScannerSupport().getBasePackage().get(0).getExclude().get(0).getName());
		assertEquals(30, conf.getOnDemandBatch().getInitWorkers());
		assertEquals("bxm", conf.getManagement().getObjectname().getDomain());
		assertEquals(Long.valueOf(30000), conf.getContext().getForcedTimeout());
		assertEquals(DefaultableBoolean.DEFAULT, conf.getDataAccess().getIdentifyInject());
		assertEquals("main", conf.getDataAccess().getJndiDatasourceAliases().getAlias().get(0).getAlias());
		List<DeferredService> deferred = conf.getDeferredServiceExecutor().getDeferredServices().getDeferredService();
		assertEquals("PROCESSING_RUNNING_TASK", deferred.get(0).getShutdownMode().value());
		DeferredService second = deferred.get(1);
		assertEquals(10, second.getMaxWorkerpoolSize());
		assertEquals(5000L, second.getRakeInterval());
		assertEquals("x.EL", conf.getMessageService().getServiceEndpoint().get(0).getExceptionListener().getClassName());
		assertEquals(Integer.valueOf(100), conf.getChunkedResponse().getMinChunkedRecordCount());
		assertEquals("x.SL1", conf.getBatchContext().getStepListener().get(0).getClassname());
	}

	@Test
	public void rejectsADocumentThatBreaksTheSchema() throws Exception {
		File dir = Files.createTempDirectory("t1bad").toFile();
		// Two invalid documents: one with only a description and no environment, and the full
		// document with a non-numeric max-active.
		String[] bad = { "<bxm-instance name='n'><description>no environment</description></bxm-instance>",
				new String(Files.readAllBytes(Paths.get("src/test/resources/configs/t1-full.xml")), StandardCharsets.UTF_8)
						.replace("max-active=\"20\"", "max-active=\"many\"") };
		for (String doc : bad) {
			// Both attempts overwrite the same file name.
			File file = new File(dir, "bad.xml");
			Files.write(file.toPath(), doc.getBytes(StandardCharsets.UTF_8));
			try {
				ApplicationContainerLoader.createConfigurationBindingObject(file.toURI().toURL());
				// fail throws AssertionError, which the JAXBException catch does not swallow.
				fail("accepted: " + doc);
			} catch (JAXBException expected) {
			}
		}
	}

	@Test
	public void configurersBuildTheirObjectsFromWhatWasRead() throws Exception {
		// Opens the named in-memory database as sa with password s3cret; DB_CLOSE_DELAY=-1 keeps
		// it alive while the JVM lives, so the pool built below reaches the same database.
		try (Connection owner = DriverManager.getConnection("jdbc:h2:mem:t1full;DB_CLOSE_DELAY=-1", "sa", "s3cret")) {
			BxmInstance conf = read("configs/t1-full.xml");
			// JDBC wins over JNDI, and the decrypted enc-password replaces the wrong plain one.
			DataSource ds = new DataSourceConfigurer().applyConfiguration(conf.getEnvironment().getDatasource(), DataSource.class, true);
			try (Connection con = ds.getConnection()) {
				// A valid connection shows that the configured password matched s3cret.
				assertTrue(con.isValid(1));
			}
			// The cast holds because the JDBC section builds a DBCP BasicDataSource.
			assertEquals(20, ((BasicDataSource) ds).getMaxIdle());

			// the indented list is trimmed; only an explicit "off" turns a registry off
			FrameworkApplicationLoader loader = new LoaderConfigurer().applyConfiguration(conf.getEnvironment().getLoader(),
					FrameworkApplicationLoader.class, false);
			// Comparing TreeSets ignores the order of the listed applications.
			assertEquals(new TreeSet<String>(Arrays.asList("app1", "app2")), new TreeSet<String>(loader.getTargetApplications()));
			assertFalse(loader.useInternalRegistryForApplication());
			assertTrue(loader.useInternalRegistryForInstance());

			File dir = Files.createTempDirectory("t1msg").toFile();
			File file = new File(dir, "msgs.properties");
			MessageSourceType msgConf = conf.getMessage();
			// Points the first basename at the temporary directory, so the source reads
			// msgs.properties there.
			msgConf.getBasename().set(0, "file:" + new File(dir, "msgs").getPath());
			// With the document's cache seconds the source picks up the changed file; with
			// cacheSeconds null it keeps the first text.
			assertEquals("new", reloaded(msgConf, file));
			msgConf.setCacheSeconds(null);
			assertEquals("old", reloaded(msgConf, file));
		}
	}

	/** The message text after the file changed under a message source built from conf. */
	private static String reloaded(MessageSourceType conf, File file) throws Exception {
		// The first text is written, and read once through the new source, before the file
		// changes.
		Files.write(file.toPath(), "M1=x\nM1.basicmessage=old\n".getBytes(StandardCharsets.UTF_8));
		MessageSource source = new MessageSourceConfigurer().applyConfiguration(conf, MessageSource.class, true);
		assertEquals("old", source.getMessage("M1", Locale.getDefault()).getBasicMessage());
		Files.write(file.toPath(), "M1=x\nM1.basicmessage=new\n".getBytes(StandardCharsets.UTF_8));
		// Moves the modification time five seconds ahead, so the change is detectable even where
		// file timestamps are coarse.
		file.setLastModified(file.lastModified() + 5000);
		Thread.sleep(10);
		return source.getMessage("M1", Locale.getDefault()).getBasicMessage();
	}

	@Test
	public void readsAnApplicationDescriptorWithoutAFrameworkInstance() throws Exception {
		// Binds the descriptor against the bxm-application-1.0 schema from the classpath, without
		// a running framework instance.
		Application app = ApplicationConfigurationManager.configure(
				Paths.get("src/test/resources/apps/link-app/META-INF/bxm-application.xml").toUri().toURL(),
				Application.class.getResource("/bxm/common/instance/config/bxm-application-1.0.xsd"), false, null);
		assertEquals("link-app", app.getApplicationName());
	}

	@Test
	public void deploysAnApplicationFromItsDescriptor() throws Exception {
		// Holds the t1app database open, as in the configurer test, while the container deploys.
		try (Connection owner = DriverManager.getConnection("jdbc:h2:mem:t1app;DB_CLOSE_DELAY=-1", "sa", "s3cret")) {
			ApplicationContainer container = TestApps.start("configs/t1-standalone.xml", TestApps.home("t1app"));
			try {
				// lines of the instance's system-properties that are not exactly key=value are skipped
				assertEquals("1", System.getProperty("t1.a"));
				// t1.b=x=y has two equals signs, so its line is skipped, and t1.flag is skipped
				// likewise.
				assertNull(System.getProperty("t1.b"));
				assertNull(System.getProperty("t1.flag"));
				Application app = container.lookupApplication("t1app");
				assertSame(ApplicationLogLevel.DEBUG, app.getLogLevel());
				// The second preloading type filter read from the descriptor must be an exclude
				// rule.
				assertEquals(Rule.EXCLUDE, ((PreloadingTypeFilter) ((ApplicationClassPreloading) app.getPreloading())
						.getTypeFilters().get(1)).getRule());
				// The datasource named t1ds must connect, which shows the application's own
				// datasource section was built.
				try (Connection con = app.getDataSource("t1ds").getDatasource().getConnection()) {
					assertTrue(con.isValid(1));
				}
			} finally {
				container.clearDeployHome();
			}
		}
	}
}
