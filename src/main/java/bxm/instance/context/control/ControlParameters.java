/*
 * Contract for the control settings of one application, service and operation: an implementation
 * fills them from a DataSource, and callers then read them through getters covering link
 * transaction values, the transaction lock, availability and suspension time windows, auth and
 * audit flags, the applied log level and forced transaction handling.
 */
package bxm.instance.context.control;

import bxm.common.logging.ApplicationLogLevel;
import bxm.request.ContextHeader;

import java.util.Date;

import javax.sql.DataSource;

public interface ControlParameters {
	/**
	 * Takes the DataSource to read from and the three names that getApplicationName,
	 * getServiceName and getOperationName later expose.
	 */
	void loadControlParameters(DataSource datasource, String applicationName, String serviceName, String operationName);
	
		public String getLinkTrxTypeCd();
		
		public String getLinkCtrlFqn();
		
		public String getApplicationName();
		
		public String getServiceName();
		
		public String getOperationName();
		
		public boolean isTrLock();

		public Date getTranAvailalbeBegin() ;
		public Date getTranAvailableEnd();

		public Date getTranSuspendBegin();

		public Date getTranSuspendEnd();
		
		public boolean isAuthCheck();
		public String getAuditLevelString();
		public boolean isBranSuspend() ;
		 /**
		  * The applied log level can be looked up either by remote address or by a context header.
		  */
		 public ApplicationLogLevel getAppliedLogLevel(String remoteAddr);
		 public ApplicationLogLevel getAppliedLogLevel(ContextHeader pinnableContextHeader);
		 
		 public boolean isForcedTransactional();
		 
		 public int getForcedTimeout();
		
}
