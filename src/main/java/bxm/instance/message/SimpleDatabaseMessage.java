/*
 * Loads a message's type and texts from the BXM_COM_MSG table for one code and language, filling
 * fields inherited from DatabaseMessage. loadMessage tries each language code taken from the
 * locale and stops at the first query that returns a row. Any failure is logged and treated as not
 * found, and the JDBC resources are closed in every case.
 */
package bxm.instance.message;

import bxm.common.util.Assert;
import bxm.common.util.StringUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleDatabaseMessage extends DatabaseMessage {

	private Logger logger = LoggerFactory.getLogger(SimpleDatabaseMessage.class);
	private final String TBNAME = "BXM_COM_MSG";	
	private final String QUERYPREFIX = "SELECT MSG_ID, LANG_CD, /* MSG_TITLE,*/ BASIC_MSG_CTT, DETAIL_MSG_CTT, MSG_TYPE_CD FROM ";
	private final String WHERECLAUSE = " WHERE MSG_ID = ? AND LANG_CD = ? ";
	private final String SQL = QUERYPREFIX + TBNAME + WHERECLAUSE;
	
	public SimpleDatabaseMessage() {
	}

	public SimpleDatabaseMessage(String code) {
		this(code, null);
	}

	public SimpleDatabaseMessage(String code, Locale locale) {
		this(code, locale, code, code);
	}

	/**
	 * The code must have text. The one- and two-argument constructors reuse the code as both basic
	 * and detail text until a row is loaded.
	 */
	public SimpleDatabaseMessage(String code, Locale locale, String basicMessage, String detailMessage) {
		Assert.hasText(code, "message code can not be null or empty.");
		this.code = code;
		this.locale = locale;

		this.basicMessage = basicMessage;
		this.detailMessage = detailMessage;
	}

	@Override
	public boolean loadMessage(DataSource dataSource, Locale locale) {

		if (this.locale == null) {
			this.locale = Locale.getDefault();
		}

		// The list holds just the locale's language, so ko_KR queries LANG_CD 'ko'.
		List<String> langcds = listLanguageVariants(locale);

		for (String langcd : langcds) {
			// Each attempt opens and closes its own connection.
			if (loadMessageInternal(dataSource, langcd, locale)) {
				return true;
			}
		}

		return false;
	}

	private boolean loadMessageInternal(DataSource dataSource, String langcd, Locale locale) {

		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rset = null;
		try {

			logger.trace("select data form BXM_COM_MSG. MSG_ID [{}], LANG_CD [{}]", code, langcd);
			con = dataSource.getConnection();
			pstmt = con.prepareStatement(SQL);
			pstmt.setString(1, code);
			pstmt.setString(2, langcd);
			rset = pstmt.executeQuery();

			// Only the first matching row is used, because the method returns from inside the
			// loop.
			while (rset.next()) {
				type = rset.getString("MSG_TYPE_CD");
				// The title column is left out of the query, so the title is always set empty.
				title = "";
				basicMessage = StringUtils.nvl(rset.getString("BASIC_MSG_CTT"));
				detailMessage = StringUtils.nvl(rset.getString("DETAIL_MSG_CTT"));

				// Formats use the requested locale and are built only when the text contains both
				// braces.
				if (StringUtils.hasText(basicMessage)
						&& (basicMessage.indexOf('{') != -1)
						&& (basicMessage.indexOf('}') != -1)) {

					basicMessageFormat = new MessageFormat(basicMessage, locale);
				}

				if (StringUtils.hasText(detailMessage)
						&& (detailMessage.indexOf('{') != -1)
						&& (detailMessage.indexOf('}') != -1)) {

					detailMessageFormat = new MessageFormat(detailMessage, locale);
				}

				logger.debug("message data : {}/{}/{}/{}/{}", type, title, basicMessage, detailMessage, notice);
				return true;
			}
			logger.debug("requested message [{}/{}/{}] is not found..", SQL, code, langcd);
		} catch (Exception e) {
			logger.warn("load dbms message for [{}] from table [{}] failed.", code, TBNAME, e);
		} finally {
			// Closed in reverse order of opening. Close errors are ignored so they do not replace
			// the result.
			if (rset != null) {
				try {
					rset.close();
				} catch (Exception e) {
				}
			}
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (Exception e) {
				}
			}
			if (con != null) {
				try {
					con.close();
				} catch (Exception e) {
				}
			}
		}
		return false;
	}
	
	private List<String> listLanguageVariants(Locale locale) {
		String langcd = locale.getLanguage();

		List<String> langcds = new ArrayList<String>(3);
		langcds.add(0, langcd);
		return langcds;
	}
}
