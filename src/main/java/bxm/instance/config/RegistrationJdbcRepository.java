/*
 * Records and removes the runtime registration of a framework instance, its applications and their
 * exposed service operations in three tables (instance, application, service), all through plain
 * JDBC against a supplied DataSource. Every public method opens its own connection, runs its
 * statements in sequence, and closes resources in a finally block that swallows close failures,
 * while SQL errors propagate to the caller. Registration inserts service rows before the
 * application row, while the clear methods delete service rows before the application and instance
 * rows they belong to. The application and service statements link rows through the instance UUID
 * and the application UUID.
 */
package bxm.instance.config;

import bxm.app.Application;
import bxm.common.util.StringUtils;
import bxm.instance.FrameworkInstance;
import bxm.instance.loader.classloader.ApplicationStage;
import bxm.instance.management.InstanceManagement;
import bxm.service.Service;
import bxm.service.ServiceOperation;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class RegistrationJdbcRepository {
    private static Logger logger = LoggerFactory.getLogger(RegistrationJdbcRepository.class);
    
    /**
     * Single-row deletes keyed by the primary ID of each table; they are used on their own or as
     * the last step of the cascading clears below.
     */
    public static final String DELETE_INSTANCE_SQL = "DELETE FROM BXM_RUNTIME_INSTANCE WHERE BXM_INSTANCE_ID = ?"; 
    public static final String DELETE_APPLICATION_SQL = "DELETE FROM BXM_RUNTIME_APP WHERE BXM_APP_ID = ?"; 
    public static final String DELETE_SERVICE_SQL = "DELETE FROM BXM_RUNTIME_SVC WHERE BXM_SVC_ID = ?"; 
    
    /**
     * Collects the application IDs of one instance so clearInstanceInfos can delete each
     * application's service rows before deleting the applications.
     */
    public static final String SELECT_APPIDS_IN_CURRENTINSTANCE_SQL = "SELECT BXM_APP_ID "
            + " FROM BXM_RUNTIME_APP "
            + " WHERE BXM_INSTANCE_ID = ?";
    
    
    public static final String DELETE_APPS_IN_TARGETINSTANCE_SQL =  "DELETE FROM BXM_RUNTIME_APP WHERE BXM_INSTANCE_ID= ?";
      
    /**
     * Matches on both application ID and instance ID, so service rows of the same application
     * registered under another instance stay untouched.
     */
    public static final String DELETE_SERVICES_IN_TARGETAPPLICATION_SQL =  "DELETE FROM BXM_RUNTIME_SVC WHERE BXM_APP_ID = ? AND BXM_INSTANCE_ID = ? ";
    
    /**
     * Twelve placeholders in column order; registerInstanceInfos binds them by index 1 to 12, so
     * adding a column means renumbering those calls.
     */
    public static final String INSERT_INSTANCE_INFO_SQL = "INSERT INTO BXM_RUNTIME_INSTANCE("
            + "BXM_INSTANCE_ID, BXM_INSTANCE_NM, BXM_INSTANCE_DESC, BXM_INSTANCE_PID, ENV_PROPS, "
            + " MNG_SVC_URL, MNG_SVC_ENV_PROPS, MNG_OBJ_DOMAIN, MNG_OBJ_PROPS, AUTO_DEPLOY_YN, LOADING_MODE_CD, DOMAIN_ID) "
            + " VALUES( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    
    public static final String UPDATE_INSTANCE_MGMT_SERVICEURL_SQL = "UPDATE BXM_RUNTIME_INSTANCE "
            + " SET MNG_SVC_URL = ? WHERE BXM_INSTANCE_ID = ?";
    
    public static final String RETRIEVE_INSTANCE_MGMT_SERVICEURL_SQL = "SELECT MNG_SVC_URL "
            + " FROM BXM_RUNTIME_INSTANCE WHERE BXM_INSTANCE_ID = ?"; 
    
     public static final String INSERT_APPLICATION_INFO_SQL =  "INSERT INTO BXM_RUNTIME_APP("
            + "BXM_APP_ID, BXM_APP_NM, BXM_APP_STAGE_CD, BXM_INSTANCE_ID, BXM_APP_DESC, BXM_APP_SHARED_YN, BXM_APP_LOG_LV_NM) "
            + "VALUES( ?, ?, ?, ?, ?, ?, ?)";
     
     public static final String UPDATE_APPLICATION_STAGE_SQL = "UPDATE BXM_RUNTIME_APP "
             + " SET BXM_APP_STAGE_CD = ? WHERE BXM_APP_ID = ?";
     	
    public static final String INSERT_SERVICE_INFO_SQL = "INSERT INTO BXM_RUNTIME_SVC("
            + "BXM_SVC_ID, SVC_NM, OP_NM, CLASS_FQN, INPUT_FQN, "
            + "OUTPUT_FQN, BXM_APP_ID, OP_DESC, BXM_INSTANCE_ID) "
            + "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)";
    
    
    /**
     * Removes the instance's service rows, then its application rows, then the instance row
     * itself, so no child row outlives the row it refers to; with no applications only the
     * instance row is deleted.
     */
    public final static void clearInstanceInfos(DataSource ds, String instanceId) throws Exception {
    	Connection con = null;
    	PreparedStatement pstmt = null;
    	ResultSet rset = null;
    	
    	 try {
    		 con = ds.getConnection();
    		 pstmt = con.prepareStatement(SELECT_APPIDS_IN_CURRENTINSTANCE_SQL);
    		 pstmt.setString(1, instanceId);
    		 
             rset = pstmt.executeQuery();
             
             // Application IDs are read fully into memory before any delete runs, because the same
             // connection is then reused for the delete statements.
             List<String> appIds = new ArrayList<String>();
             while (rset.next()) {
            	appIds.add(rset.getString("BXM_APP_ID")); 
             }
             
             // Setting each closed resource to null keeps the finally block from closing it a
             // second time.
             rset.close();
             rset = null;
             pstmt.close();
             pstmt = null;
             if (appIds.size() > 0) {
            	 for (String appId : appIds) {
            		// A fresh statement is prepared for every application ID and closed before the
            		// next one, so at most one statement is open at a time.
            		pstmt = con.prepareStatement(DELETE_SERVICES_IN_TARGETAPPLICATION_SQL);
            		pstmt.setString(1, appId); 
                    pstmt.setString(2, instanceId);
                    pstmt.executeUpdate();
                    pstmt.close();
                    pstmt = null;
            	 }
            	 
            	 // Runs only after every application's services have been deleted and only when at
            	 // least one application was found.
            	 pstmt = con.prepareStatement(DELETE_APPS_IN_TARGETINSTANCE_SQL);
            	 pstmt.setString(1, instanceId); 
                 pstmt.executeUpdate();
                 pstmt.close();
                 pstmt = null;
             }
            
            pstmt = con.prepareStatement(DELETE_INSTANCE_SQL);
            pstmt.setString(1, instanceId); 
            pstmt.executeUpdate();
            pstmt.close();
            pstmt = null;
		} finally {	
		    if (rset != null) {
            	try { rset.close(); } catch (Exception ex) { }
            }
            if (pstmt != null) {
            	try { pstmt.close(); } catch (Exception ex) { }
            }
            if (con != null) {
            	try { con.close(); } catch (Exception ex) { }
            }
        }		
    }
     
    /**
     * Inserts one instance row; nothing is written when the instance has no manager, since the
     * PID, URL, domain and property columns all come from it.
     */
    public final static void registerInstanceInfos(DataSource ds, FrameworkInstance instance) throws Exception {
        if (instance.getInstanceManager() == null) 
        	return;
        
        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rset = null;

        try {
            con = ds.getConnection();
            pstmt = con.prepareStatement(INSERT_INSTANCE_INFO_SQL);
            pstmt.setString(1, instance.getUUID());
            pstmt.setString(2, instance.getName());
            pstmt.setString(3, instance.getDescription());
                  
            InstanceManagement manager = instance.getInstanceManager();
            pstmt.setString(4, manager.getPid());
            
            // Connector properties are flattened to "key=value" pairs joined by commas, for
            // example {a=1, b=2} becomes "a=1,b=2" in the map's iteration order; an empty or null
            // map is stored as SQL NULL.
            Map<String, String> env = manager.getConnectorProperties();
            StringBuffer sb = new StringBuffer();
            if (env == null || env.size() == 0) {
            	pstmt.setNull(5, Types.VARCHAR);
            } else { 
            	String[] envNames = env.keySet().toArray(new String[env.keySet().size()]); 
            	for (String envName : envNames) {
            		sb.append(envName + "=" + env.get(envName) + ",");
                }
             
            	// The loop always leaves a trailing comma on a non-empty map, and this removes it.
            	if (sb.charAt(sb.length() - 1) == ',') 
            		sb.deleteCharAt(sb.length() - 1);
            	
            	pstmt.setString(5, sb.toString());
            }
            
            if (StringUtils.hasText(manager.getServiceUrl())) {
            	pstmt.setString(6, manager.getServiceUrl());
            } else {
            	pstmt.setNull(6, Types.VARCHAR);
            }
            
            // The same connector property string also fills column 7, which relies on env and sb
            // still holding the connector properties here; moving the reassignment below above
            // this point would store the object name properties instead.
            if (env == null || env.size() == 0) {
            	pstmt.setNull(7, Types.VARCHAR);
            } else { 
              	pstmt.setString(7, sb.toString());
            }
            
            if (StringUtils.hasText(manager.getDomain())) {
            	pstmt.setString(8, manager.getDomain());
            } else {
            	pstmt.setNull(8, Types.VARCHAR);
            }
            
            // Object name properties are flattened the same way into a new buffer for column 9.
            env = manager.getObjectNameProperties();
            sb = new StringBuffer();
            if (env == null || env.size() == 0) {
            	pstmt.setNull(9, Types.VARCHAR);
            } else { 
            	String[] envNames = env.keySet().toArray(new String[env.keySet().size()]); 
            	for (String envName : envNames) {
            		sb.append(envName + "=" + env.get(envName) + ",");
                }
             
            	if (sb.charAt(sb.length() - 1) == ',') 
            		sb.deleteCharAt(sb.length() - 1);
              
            	pstmt.setString(9, sb.toString());
            }
            
            // Auto-deploy is stored as "Y" or "N".
            pstmt.setString(10, instance.getApplicationLoader().isAutodeploy() ? "Y" : "N");
            // The loading mode number is zero-padded to two digits, for example mode 1 becomes
            // "01".
            pstmt.setString(11, String.format("%02d", instance.getApplicationLoader().getLoadingMode().mode()));
            pstmt.setString(12, instance.getDomainId());
            
            pstmt.executeUpdate();
            pstmt.close();
            pstmt = null;
        }
        finally {    	
        	if (rset != null) {
            	try { rset.close(); } catch (Exception ex) { }
            }
            if (pstmt != null) {
            	try { pstmt.close(); } catch (Exception ex) { }
            }
            if (con != null) {
            	try { con.close(); } catch (Exception ex) { }
            }
        }
    }
     
    /**
     * Overwrites the management service URL of the instance row with the given UUID; an unknown
     * UUID updates no rows and raises no error because the update count is ignored.
     */
    public final static void updateInstanceMgmtServiceUrl(DataSource ds, String mgmtServiceUrl, String uuid) throws Exception {
        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rset = null;
        
        try {
            con = ds.getConnection();
            pstmt = con.prepareStatement(UPDATE_INSTANCE_MGMT_SERVICEURL_SQL);
            pstmt.setString(1, mgmtServiceUrl);
            pstmt.setString(2, uuid);
            
            pstmt.executeUpdate();
            pstmt.close();
            pstmt = null;
        } finally {
            if (rset != null) {
            	try { rset.close(); } catch (Exception ex) { }
            }
            if (pstmt != null) {
            	try { pstmt.close(); } catch (Exception ex) { }
            }
            if (con != null) {
            	try { con.close(); } catch (Exception ex) { }
            }
        } 
    }
    
    /**
     * Returns the management service URL stored for the UUID, or null when no row matches or the
     * column is NULL.
     */
    public final static String retrieveMgmtServiceUrl(DataSource ds, String uuid) throws Exception {
        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rset = null;
        String serviceUrl = null;
        
        try {
            con = ds.getConnection();
            pstmt = con.prepareStatement(RETRIEVE_INSTANCE_MGMT_SERVICEURL_SQL);
            pstmt.setString(1, uuid);
            
            rset = pstmt.executeQuery(); 
            // Only the first row is read; the query is keyed by instance ID.
            if (rset.next()) 
            	serviceUrl = rset.getString(1);
            
            pstmt.close();
            pstmt = null;
        } finally {
        	if (rset != null) {
            	try { rset.close(); } catch (Exception ex) { }
            }
        	if (pstmt != null) {
            	try { pstmt.close(); } catch (Exception ex) { }
            }
        	if (con != null) {
            	try { con.close(); } catch (Exception ex) { }
            }
        }
        
        return serviceUrl;
    }
    
    
    /**
     * Deletes the application's service rows for the given instance first, then the application
     * row.
     */
    public final static void clearApplicationInfos(DataSource ds, String appId, String instanceId) throws Exception {
        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rset = null;
        
        try {
            con = ds.getConnection();
            
            pstmt = con.prepareStatement(DELETE_SERVICES_IN_TARGETAPPLICATION_SQL);
            pstmt.setString(1, appId); 
            pstmt.setString(2, instanceId);
           
            pstmt.executeUpdate();
            pstmt.close();
            pstmt = null;
            // The application row is deleted by application ID alone, without the instance filter
            // used for its services.
            pstmt = con.prepareStatement(DELETE_APPLICATION_SQL);
            pstmt.setString(1, appId); 

            pstmt.executeUpdate();
            pstmt.close();
            pstmt = null;
        } finally {
            if (rset != null) {
            	try { rset.close(); } catch (Exception ex) { }
            }
            if (pstmt != null) {
            	try { pstmt.close(); } catch (Exception ex) { }
            }
            if (con != null) {
            	try { con.close(); } catch (Exception ex) { }
            }
        }
    }
    
    /**
     * Rewrites only the stage code of one application row and logs each call at info level.
     */
    public final static void updateApplicationStageInfo(DataSource ds, String appId, ApplicationStage stage) throws Exception {
    	logger.info("updateApplicationStageInfo");
    	Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rset = null;
        
        try {
            con = ds.getConnection();
            
            pstmt = con.prepareStatement(UPDATE_APPLICATION_STAGE_SQL);
            // The stage is stored as a two-digit code, for example stage 3 becomes "03", matching
            // the format registerApplicationInfos writes.
            pstmt.setString(1, String.format("%02d", stage.stage()));
            pstmt.setString(2, appId);
           
            pstmt.executeUpdate();
            pstmt.close(); 
            pstmt = null;
		} finally {
	        if (rset != null) {
	        	try { rset.close(); } catch (Exception ex) { }
	        }
	        if (pstmt != null) {
	        	try { pstmt.close(); } catch (Exception ex) { }
	        }
	        if (con != null) {
	        	try { con.close(); } catch (Exception ex) { }
	        }
		}		
    }
     
    /**
     * Writes one service row per exposed operation across all of the application's services, then
     * one application row; any SQL failure propagates, and rows already inserted are not removed
     * by this method.
     */
    public final static void registerApplicationInfos(DataSource ds, Application application, String instanceId) throws Exception {
        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rset = null;
        
        try {
            con = ds.getConnection();
            Map<String, Service> services = application.getServices();
            String[] svcNames = services.keySet().toArray(new String[services.keySet().size()]);
            
            for (String svcName : svcNames) {
                Service svc = services.get(svcName);
                Map<String, ServiceOperation> operations = svc.getOperations();
                String[] opNames = operations.keySet().toArray(new String[operations.keySet().size()]);
                
                for (String opName : opNames) {
                    ServiceOperation operation = operations.get(opName);
                    // Operations that are not exposed get no row.
                    if (operation.isExposed()) {
                        pstmt = con.prepareStatement(INSERT_SERVICE_INFO_SQL);
                        pstmt.setString(1, operation.getUuid());
                        pstmt.setString(2, svc.getServiceName());
                        pstmt.setString(3, operation.getOperationName());
                        pstmt.setString(4, svc.getClassName());
                        pstmt.setString(5, operation.getInputTypeName());
                        pstmt.setString(6, operation.getOutputTypeName());
                        pstmt.setString(7, application.getUUID());
                        pstmt.setString(8, operation.getDescription());
                        pstmt.setString(9, instanceId);
                        pstmt.executeUpdate();
                        pstmt.close();
                        pstmt = null;
                    }
                }
             }

            // Each service row above carries the application UUID in BXM_APP_ID, which is the key
            // clearApplicationInfos later deletes by.
            pstmt = con.prepareStatement(INSERT_APPLICATION_INFO_SQL);
            pstmt.setString(1,application.getUUID());
            
            pstmt.setString(2, application.getApplicationName());
            pstmt.setString(3, String.format("%02d", application.getStage().stage()));
            pstmt.setString(4, instanceId);
            pstmt.setString(5, application.getDescription());
            pstmt.setString(6, application.isShared() ? "Y" : "N");
            // A missing log level is stored as the literal "DEFAULT".
            pstmt.setString(7, application.getLogLevel() != null ? application.getLogLevel().levelName() : "DEFAULT" );
            pstmt.executeUpdate();
            pstmt.close();
            pstmt = null;
        } finally {            
            if (rset != null) {
            	try { rset.close(); } catch (Exception ex) { }
            }
            if (pstmt != null) {
            	try { pstmt.close(); } catch (Exception ex) { }
            }
            if (con != null) {
            	try { con.close(); } catch (Exception ex) { }
            }
        }
    }
 
    /**
     * Deletes one service row by its ID, which is the operation UUID written by
     * registerApplicationInfos.
     */
    public final static void clearServiceInfos(DataSource ds, String serviceId) throws Exception {
    	Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rset = null;
        
        try {
            con = ds.getConnection();
                          
            pstmt = con.prepareStatement(DELETE_SERVICE_SQL);
            pstmt.setString(1, serviceId); 
            
            pstmt.executeUpdate();
            pstmt.close();
            pstmt = null;
           
		} finally {
            if (rset != null) {
            	try { rset.close(); } catch (Exception ex) { }
            }
            if (pstmt != null) {
            	try { pstmt.close(); } catch (Exception ex) { }
            }
            if (con != null) {
            	try { con.close(); } catch (Exception ex) { }
            }
		}		
    }
}
