package bxm.deferred;

import bxm.app.Application;
import bxm.container.ApplicationContextTrace;
import bxm.container.LApplicationContext;
import bxm.omm.root.IOmmObject;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * {@link DeferredContextService} 객체에게 통보하여 저널파일의 내용을 실행하도록 지시하는 유틸리티 클래스
 * </p>
 * 
 */
public final class DeferredServiceExecutor {
	private static Logger logger = LoggerFactory.getLogger(DeferredServiceExecutor.class);

	/**
	 * 생성자
	 */
	private DeferredServiceExecutor() {
	}

	/**
	 * <p>
	 * 현재 응용서비스에 등록된 {@link DeferredContextService} 객체에게 비동기 서비스를 실행하도록 통보한다.
	 * 비동기 서비스가 실행되기 위해서는 반드시 {@link DeferredJournal#issueJournal(IOmmObject)} 메소드로 저널이 생성되어 있어야 한다.
	 * </p>
	 * 
	 * @throws InvalidDeferredServiceException
	 *             비동기 서비스 호출이 실패할 경우
	 */
	public static void executeDeferredService() throws InvalidDeferredServiceException {
		List<DeferredContextService> dcontexts = null;
		Application application = ApplicationContextTrace.getCurrentApplication();
		// A current application must be bound to the calling thread, otherwise this fails before
		// anything is notified.
		if (application == null) {
			throw new InvalidDeferredServiceException("current application is not prepared.");
		}
		try {
			// notify wakes at most one thread, and only one already waiting on that service's
			// monitor.
			dcontexts = application.getDeferredContext().getDeferredContextServices();
			if (dcontexts != null && dcontexts.size() > 0) {
				for (DeferredContextService dcs : dcontexts) {
					synchronized (dcs) {
						dcs.notify();
					}
				}
			}
		} catch (Throwable e) {
			logger.error("can not create journal message.", e);
			throw new InvalidDeferredServiceException("can not create journal message.", e);
		}
	}

	/**
	 * <p>
	 * 현재 응용서비스에 등록된 {@link DeferredContextService} 객체에게 비동기 서비스를 실행하도록 통보하고, 인자로 받은 저널 클래스를 이용하여 저널파일을
	 * 등록한다.
	 * </p>
	 * 
	 * @param journalClass
	 *            {@link DeferredJournal} 인터페이스를 구현한 저널클래스
	 * @param journalObj
	 *            저널클래스에 저장할 어플리케이션 객체
	 * @throws InvalidDeferredServiceException
	 *             비동기 서비스 호출이 실패할 경우
	 */
	public static void executeDeferredService(
			Class<? extends DeferredJournal> journalClass, IOmmObject journalObj)
			throws InvalidDeferredServiceException {

		List<DeferredContextService> dcontexts = null;
		Application application = ApplicationContextTrace.getCurrentApplication();

		if (application == null) {
			throw new InvalidDeferredServiceException("current application is not prepared.");
		}
		try {
			// The journal is issued before any notify so a woken service can find the entry; if
			// issuing throws, no service is notified.
			DeferredJournal journal = LApplicationContext.getBean(journalClass);
			journal.issueJournal(journalObj);

			dcontexts = application.getDeferredContext().getDeferredContextServices();
			// A null or empty service list leaves the journal issued with nobody notified.
			if (dcontexts != null && dcontexts.size() > 0) {
				for (DeferredContextService dcs : dcontexts) {
					synchronized (dcs) {
						dcs.notify();
					}
				}
			}
		} catch (Throwable e) {
			logger.error("can not create journal message.", e);
			throw new InvalidDeferredServiceException("can not create journal message.", e);
		}
	}
}
