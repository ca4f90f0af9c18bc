/*
 * Turns a throwable into messages on a ContextHeader. A throwable that carries its own message
 * code is handled first by resolveDefinedMessage. RuntimeException and Error are then retried on
 * their deepest cause: a SQLException maps to BXME30012 with the database error code, and anything
 * else maps to BXME39999 with the exception text. Each message goes through header.addMessage, and
 * when that returns false the code and first messages are set on the header directly. A handled
 * header is marked processed, which ResolvedResponse checks before resolving again.
 */
package bxm.request;

import bxm.app.ResolvedMessageException;
import bxm.app.ResolvedMessageRuntimeException;
import bxm.common.util.StringUtils;
import bxm.instance.SystemMessageSupport;
import bxm.instance.message.Message;
import bxm.instance.message.SimpleErrorMessage;
import bxm.instance.message.SimpleMessage;
import bxm.instance.message.SystemMessageResolver;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link ExceptionResolver}の実装クラス。
 * <p>
 * 例外をリクエストヘッダにシステムメッセージとして設定する。<br>
 * 定義済みメッセージを持つ例外はそのメッセージを出力する。
 * それ以外のチェック例外はBXME39999として出力する。
 * <p>
 * RuntimeExceptionやErrorの場合はルート例外を取り出す。<br>
 * ルート例外が定義済みメッセージを持てばそのメッセージを出力する。
 * <p>
 * SQLExceptionはBXME30012として、データベースのエラーコードとエラーメッセージを出力する。
 */
public class SimpleExceptionResolver implements ExceptionResolver {

	private static Logger logger = LoggerFactory
			.getLogger(SimpleExceptionResolver.class);

	@Override
	public void resolveExceptionMessages(ContextHeader header, Throwable th) {

		try {

			// Captures the stack trace of the throwable as passed, not of its root cause; only the
			// defined-message paths copy it into the header's trace message.
			StringWriter swriter = new StringWriter();
			PrintWriter writer = new PrintWriter(swriter, true);
			th.printStackTrace(writer);

			// A throwable that carries its own code wins before any unwrapping is tried.
			if (resolveDefinedMessage(header, th)) {
				header.setTraceMessage(swriter.toString());
				header.setErrorMessageProcessed(true);
				return;
			}

			Message resolvedMessage;
			// A checked exception without a defined message skips the root-cause lookup and goes
			// straight to BXME39999.
			if (th instanceof RuntimeException || th instanceof Error) {

				Throwable rootCause = th;

				// 根本原因を取得
				rootCause = getRootCause(th);

				if (resolveDefinedMessage(header, rootCause)) {
					header.setTraceMessage(swriter.toString());
					header.setErrorMessageProcessed(true);
					return;
				}

				if (rootCause instanceof SQLException) {

					// The SQL error code is the argument of the basic message and the driver's
					// text becomes the detail. For example, a SQLException with error code 17
					// gives a BXME30012 basic message resolved with argument 17.
					resolvedMessage = new SimpleErrorMessage(
							new SimpleMessage("BXME30012", header.getLocale(),
									SystemMessageResolver.resolveBasicMessage(
											"BXME30012",
											new Object[] { ((SQLException) rootCause)
													.getErrorCode() }, header
													.getLocale()),
									(((SQLException) rootCause).getMessage())),
							rootCause);
					// When addMessage returns false, the header's message code and first basic and
					// detail messages are filled in directly instead.
					if (!header.addMessage(resolvedMessage)) {
						header.setMessageCode("BXME30012");
						header.setFirstMessage(resolvedMessage.getBasicMessage());
						header.setFirstDetailMessage(resolvedMessage
								.getDetailMessage());
					}

				} else {
					// The detail text comes from th, not from the root cause, and a blank message
					// becomes a single space so the detail is never empty; the root cause is
					// attached when there is one.
					resolvedMessage = new SimpleErrorMessage(
							new SimpleMessage("BXME39999", header.getLocale(),
									SystemMessageResolver.resolveBasicMessage(
											"BXME39999",
											new Object[] { "BXME39999" }, header
													.getLocale()),
											(StringUtils.hasText(th.getMessage()) ? th.getMessage() : " ")),
							(rootCause != null ? rootCause : th));
					if (!header.addMessage(resolvedMessage)) {
						header.setMessageCode("BXME39999");
						header.setFirstMessage(resolvedMessage.getBasicMessage());
						header.setFirstDetailMessage(resolvedMessage
								.getDetailMessage());
					}

				}

			} else {
				
				resolvedMessage = new SimpleErrorMessage(
						new SimpleMessage("BXME39999", header.getLocale(),
								SystemMessageResolver
										.resolveBasicMessage(
												"BXME39999",
												new Object[] { "BXME39999" },
												header.getLocale()),
												(StringUtils.hasText(th.getMessage()) ? th.getMessage() : " ")),
						th);
				if (!header.addMessage(resolvedMessage)) {
					header.setMessageCode("BXME39999");
					header.setFirstMessage(resolvedMessage.getBasicMessage());
					header.setFirstDetailMessage(resolvedMessage
							.getDetailMessage());
				}

			}

			// Only the branches without a defined message reach this line; the defined-message
			// paths set the flag and return early.
			header.setErrorMessageProcessed(true);

		} catch (Throwable t) {
			// Any failure while resolving is logged and swallowed, so the caller sees no exception
			// and the header may be left unprocessed.
			logger.error(t.getMessage(), t);
		}

	}

	/**
	 * Returns true after adding the throwable's own coded message to the header; otherwise,
	 * including for null, it returns false and leaves the header untouched.
	 */
	private static boolean resolveDefinedMessage(ContextHeader header,
			Throwable th) {

		Message resolvedMessage;

		if (th instanceof ResolvedMessageException) {

			ResolvedMessageException re = (ResolvedMessageException) th;

			resolvedMessage = re.getResolvedMessage();

			// With no pre-resolved message, the message code itself is used as both the basic and
			// the detail text.
			if (resolvedMessage == null)
				resolvedMessage = new SimpleErrorMessage(
						new SimpleMessage(re.getMessageCode(),
								header.getLocale(), re.getMessageCode(),
								re.getMessageCode()), th);

			if (!header.addMessage(resolvedMessage)) {
				header.setMessageCode(re.getMessageCode());
				header.setFirstMessage(resolvedMessage.getBasicMessage());
				header.setFirstDetailMessage(resolvedMessage.getDetailMessage());
			}

			return true;

		} else if (th instanceof ResolvedMessageRuntimeException) {

			ResolvedMessageRuntimeException re = (ResolvedMessageRuntimeException) th;

			resolvedMessage = re.getResolvedMessage();

			if (resolvedMessage == null)
				resolvedMessage = new SimpleErrorMessage(
						new SimpleMessage(re.getMessageCode(),
								header.getLocale(), re.getMessageCode(),
								re.getMessageCode()), th);

			if (!header.addMessage(resolvedMessage)) {
				header.setMessageCode(re.getMessageCode());
				header.setFirstMessage(resolvedMessage.getBasicMessage());
				header.setFirstDetailMessage(resolvedMessage.getDetailMessage());
			}

			return true;

		} else if (th instanceof SystemMessageSupport) {

			SystemMessageSupport sme = (SystemMessageSupport) th;

			// Resolves the basic and detail texts from the code and its arguments for the header's
			// locale, then wraps the result with the throwable.
			resolvedMessage = SystemMessageResolver.resolveMessage(sme.getMessageCode(),
					sme.getBasicArguments(), sme.getDetailArguments(), header
							.getLocale());
			resolvedMessage = new SimpleErrorMessage(resolvedMessage, th);

			if (!header.addMessage(resolvedMessage)) {
				header.setMessageCode(sme.getMessageCode());
				header.setFirstMessage(resolvedMessage.getBasicMessage());
				header.setFirstDetailMessage(resolvedMessage.getDetailMessage());
			}

			return true;

		}

		return false;
	}

	/**
	 * Walks the getCause chain to its last element, so a wrapper around a wrapper around a
	 * SQLException yields the SQLException; returns null, not th, when th has no cause.
	 */
	private static Throwable getRootCause(Throwable th) {
		Throwable rootCause = null;
		Throwable cause = th.getCause();
		while (cause != null && cause != rootCause) {
			rootCause = cause;
			cause = cause.getCause();
		}
		return rootCause;
	}

}
