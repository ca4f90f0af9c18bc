package bxm.test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.h2.jdbcx.JdbcDataSource;

import bxm.container.ApplicationContainer;
import bxm.container.ApplicationContainerLoader;
import bxm.request.JsonMessageResolver;
import bxm.request.ResolvedRequest;

/**
 * Builds application homes for tests. An application is a folder under src/test/resources/apps (or the
 * README example's example/app-home) with META-INF/bxm-application.xml and its sources in src/; it is
 * copied to a temporary home and compiled into classes/ with -source 8 -target 8, as the loader's
 * ASM reads only such class files.
 */
public final class TestApps {

	/** The instance database of the test configurations (one JVM per test class). */
	private static final String DB_URL = "jdbc:h2:mem:bxm;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:bxm/sql/schema.sql'";

	private TestApps() {
	}

	/** A new application home holding the named applications, compiled. */
	public static File home(String... apps) throws IOException {
		File home = Files.createTempDirectory("apphome").toFile();
		for (String app : apps) {
			File source = new File("src/test/resources/apps", app);
			if (!source.isDirectory()) {
				source = new File("example/app-home", app);
			}
			File target = new File(home, app);
			copy(source.toPath(), target.toPath());
			compile(target);
		}
		return home;
	}

	/** Compiles dir/src/**.java into dir/classes. */
	private static void compile(File dir) throws IOException {
		List<String> sources;
		try (Stream<Path> files = Files.walk(new File(dir, "src").toPath())) {
			sources = files.map(Path::toString).filter(f -> f.endsWith(".java")).collect(Collectors.toList());
		}
		File classes = new File(dir, "classes");
		classes.mkdirs();
		List<String> args = new ArrayList<String>(Arrays.asList("-source", "8", "-target", "8", "-nowarn", "-encoding", "UTF-8",
				"-cp", System.getProperty("java.class.path"), "-d", classes.getPath()));
		args.addAll(sources);
		JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
		if (javac.run(null, null, null, args.toArray(new String[0])) != 0) {
			throw new IllegalStateException("compilation failed: " + dir);
		}
	}

	/** Packs a compiled application folder (without src/) into a .par archive. */
	public static File par(File dir, File par) throws IOException {
		Path root = dir.toPath();
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(par)); Stream<Path> files = Files.walk(root)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				String name = root.relativize(file).toString().replace(File.separatorChar, '/');
				if (name.isEmpty() || name.equals("src") || name.startsWith("src/")) {
					continue;
				}
				// folder entries too: the loader looks up "classes/"
				out.putNextEntry(new JarEntry(Files.isDirectory(file) ? name + "/" : name));
				if (!Files.isDirectory(file)) {
					Files.copy(file, out);
				}
				out.closeEntry();
			}
		}
		return par;
	}

	/** Starts a stand-alone container from a configuration under src/test/resources. */
	public static ApplicationContainer start(String config, File home) throws IOException {
		return ApplicationContainerLoader.createStandAloneApplicationContainer(
				Paths.get("src/test/resources", config).toUri().toURL(), home.toURI().toURL());
	}

	/** Resolves a JSON request with the container's configured resolver, as an endpoint does. */
	public static ResolvedRequest request(ApplicationContainer container, String json) throws Exception {
		JsonMessageResolver resolver = (JsonMessageResolver) Class.forName(container.getRequestResolverClassName()).newInstance();
		return resolver.resolveJsonRequest(Class.forName(container.getRequestHeaderClassName()),
				new ByteArrayInputStream(json.getBytes("UTF-8")), container, "127.0.0.1");
	}

	/** The instance database as an (XA) data source. */
	public static JdbcDataSource dataSource() {
		JdbcDataSource ds = new JdbcDataSource();
		ds.setURL(DB_URL);
		ds.setUser("sa");
		return ds;
	}

	/** Runs a SQL statement with its parameters on the instance database. */
	public static void sql(String sql, Object... args) throws Exception {
		try (Connection con = dataSource().getConnection(); PreparedStatement st = prepare(con, sql, args)) {
			st.execute();
		}
	}

	/** The first column of the rows a query on the instance database returns. */
	public static List<String> query(String sql, Object... args) throws Exception {
		List<String> values = new ArrayList<String>();
		try (Connection con = dataSource().getConnection(); PreparedStatement st = prepare(con, sql, args); ResultSet rs = st.executeQuery()) {
			while (rs.next()) {
				values.add(rs.getString(1));
			}
		}
		return values;
	}

	private static PreparedStatement prepare(Connection con, String sql, Object... args) throws Exception {
		PreparedStatement st = con.prepareStatement(sql);
		for (int i = 0; i < args.length; i++) {
			st.setObject(i + 1, args[i]);
		}
		return st;
	}

	/** A check polled by {@link #waitUntil}. */
	public interface Condition {
		boolean holds() throws Exception;
	}

	/** Polls the condition until it holds or millis have passed; the caller asserts the outcome. */
	public static void waitUntil(long millis, Condition condition) throws Exception {
		for (long end = System.currentTimeMillis() + millis; !condition.holds() && System.currentTimeMillis() < end;) {
			Thread.sleep(50);
		}
	}

	/** Narayana's object stores go to a temp dir, not the working dir; set before Narayana starts. */
	public static void narayanaStores() throws IOException {
		String store = Files.createTempDirectory("narayana").toString();
		for (String bean : new String[] { "", "communicationStore.", "stateStore." }) {
			System.setProperty("ObjectStoreEnvironmentBean." + bean + "objectStoreDir", store);
		}
	}

	/**
	 * Binds Narayana's JTA objects where JtaTransactionManager looks them up, in a shared in-memory JNDI
	 * that is the default InitialContext from then on.
	 */
	public static void jta() throws Exception {
		narayanaStores();
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.osjava.sj.MemoryContextFactory");
		System.setProperty("org.osjava.sj.jndi.shared", "true");
		System.setProperty("org.osjava.sj.jndi.ignoreClose", "true");
		InitialContext context = new InitialContext();
		context.rebind("java:comp/UserTransaction", com.arjuna.ats.jta.UserTransaction.userTransaction());
		context.rebind("java:comp/TransactionManager", com.arjuna.ats.jta.TransactionManager.transactionManager());
	}

	private static void copy(Path from, Path to) throws IOException {
		try (Stream<Path> files = Files.walk(from)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				Path target = to.resolve(from.relativize(file).toString());
				if (Files.isDirectory(file)) {
					Files.createDirectories(target);
				} else {
					Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}
}
