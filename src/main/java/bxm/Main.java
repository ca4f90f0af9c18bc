package bxm;

import bxm.container.ApplicationContainer;
import bxm.container.ApplicationContainerLoader;
import bxm.container.FrameworkInstanceApplicationContainer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-alone launcher.
 * <pre>
 * bxm.Main &lt;instance-config&gt; [&lt;application-home&gt;]   runs a stand-alone container until the JVM is stopped
 * bxm.Main -encrypt &lt;text&gt;                             prints the enc-password value of a password
 * </pre>
 * The password key is read from the system property bxm.encrypt.key.
 */
public class Main {

	private static final Logger logger = LoggerFactory.getLogger(Main.class);

	public static void main(String[] args) throws Exception {
		if (args.length == 2 && "-encrypt".equals(args[0])) {
			System.out.println(Encrypt.encrypt(args[1]));
			return;
		}
		if (args.length < 1 || args.length > 2) {
			System.err.println("usage: bxm.Main <instance-config> [<application-home>] | bxm.Main -encrypt <text>");
			System.exit(2);
		}

		ApplicationContainer container = ApplicationContainerLoader.createStandAloneApplicationContainer(
				new File(args[0]).toURI().toURL(), args.length > 1 ? new File(args[1]).toURI().toURL() : null);
		// An instance manager exists only when the configuration has a management section.
		if (((FrameworkInstanceApplicationContainer) container).getInstanceManager() != null) {
			container.startManagement(new HashMap<String, String>(container.getObjectNameProperties()));
		}
		for (String name : container.getDeployedApplicationNames()) {
			logger.info("application [{}] is deployed with services {}.", name, container.lookupApplication(name).getServices().keySet());
		}
		logger.info("stand-alone container [{}] is running.", container.getName());

		// The loader's shutdown hook destroys the container when the JVM stops.
		Thread.currentThread().join();
	}

	/**
	 * enc-password values: Base64 of a 12-byte IV followed by the AES/GCM cipher text. The AES key is
	 * the SHA-256 digest of the system property bxm.encrypt.key.
	 */
	public static class Encrypt {

		private static final String KEY_PROPERTY = "bxm.encrypt.key";

		private static final int IV_LENGTH = 12;

		public static String encrypt(String text) {
			try {
				byte[] iv = new byte[IV_LENGTH];
				new SecureRandom().nextBytes(iv);
				byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(text.getBytes(StandardCharsets.UTF_8));
				byte[] value = new byte[IV_LENGTH + encrypted.length];
				System.arraycopy(iv, 0, value, 0, IV_LENGTH);
				System.arraycopy(encrypted, 0, value, IV_LENGTH, encrypted.length);
				return Base64.getEncoder().encodeToString(value);
			} catch (GeneralSecurityException e) {
				throw new IllegalStateException("the text can not be encrypted.", e);
			}
		}

		public static String decrypt(String encPassword) {
			try {
				byte[] value = Base64.getDecoder().decode(encPassword.trim());
				byte[] iv = new byte[IV_LENGTH];
				System.arraycopy(value, 0, iv, 0, IV_LENGTH);
				return new String(cipher(Cipher.DECRYPT_MODE, iv).doFinal(value, IV_LENGTH, value.length - IV_LENGTH),
						StandardCharsets.UTF_8);
			} catch (GeneralSecurityException e) {
				throw new IllegalStateException("enc-password can not be decrypted.", e);
			}
		}

		private static Cipher cipher(int mode, byte[] iv) throws GeneralSecurityException {
			String key = System.getProperty(KEY_PROPERTY);
			if (key == null || key.length() == 0) {
				throw new IllegalStateException("system property [" + KEY_PROPERTY + "] is not set.");
			}
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(mode, new SecretKeySpec(digest, "AES"), new GCMParameterSpec(128, iv));
			return cipher;
		}
	}
}
