package bxm.app;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * アプリケーションリソース初期化スタブ
 */
public abstract class ApplicationResourceInitializer {

	/**
	 * Loggerの初期化
	 */
	public static Logger logger = LoggerFactory.getLogger(ApplicationResourceInitializer.class);



}
