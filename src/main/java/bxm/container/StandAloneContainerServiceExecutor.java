/*
 * Runs one service operation in-process against an ApplicationContainer. It creates the
 * container's request header class by reflection and writes the application, service and operation
 * names into it, then resolves the operation and hands a ResolvedRequest to ServiceExecutor. When
 * the request or response class comes from a different class loader than the application, the
 * object is copied with Java serialization and read back through OmmDeserializer using the loader
 * on the other side. Whether the call succeeds or fails after lookup begins, it ends by closing
 * ServiceExecutor's async task executor and clearing the container's deploy home.
 */
package bxm.container;

import bxm.app.Application;
import bxm.instance.NestedCheckedException;
import bxm.instance.NestedRuntimeException;
import bxm.omm.root.IOmmObject;
import bxm.request.ContextHeader;
import bxm.request.OmmDeserializer;
import bxm.request.RequestTrace;
import bxm.request.ResolvedRequest;
import bxm.service.Service;
import bxm.service.ServiceOperation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * サービス及びオペレーション取引の呼び出しクラスです。<br/>
 * アプリケーションのインスタンスを指定するメソッドがあります。アプリケーションのインスタンスにアクセスできない場合はGenericContainerServiceExecutorを使用してください。<br/>
 * </p>
 * サービスを実行する場合には、以下の情報を指定する必要があります。<br/>
 * ・アプリケーション名<br/>
 * ・サービス名<br/>
 * ・取引名<br/>
 * ・ヘッダ<br/>
 * ・リクエストデータ。<br/>
 * </p>
 * サービスは同期実行されます。<br/>
 * サービスの返り値として、レスポンスのOMMタイプが返されます。<br/>
 * ------------------------------<br/>
 * アプリケーション例<br/>
 * ------------------------------<br/>
 * Response response = ALOTestService.alo0100ServiceIF(...(request data)); <br/>
 * </p>
 * ------------------------------<br/>
 * サービス例<br/>
 * ------------------------------<br/>
 * @Action<br/>
 * @Operation(<br/>
 * value={ <br/>
 * @Action(alo0000Operation.class)<br/>
 * })<br/>
 * public Response alo0100ServiceIF(Request request){<br/>
 * ・・・（omitted）<br/>
 * }<br/>
 * ------------------------------<br/>
 * 本クラスはコンテナーサービス実行用のクライアントクラスです。<br/>
 * 但し、本クラスは主に単体テスト用途を想定しており、正常な動作を保証するものではありません。<br/>
 * </p>
 * 以下、リスクに関する注意事項。<br/>
 * ・本クラスは同期実行のサービスのみを呼び出す設計となっています。<br/>
 * ・同期実行処理以外は実行されません。<br/>
 * 
 */
public final class StandAloneContainerServiceExecutor {

	private static Logger logger = LoggerFactory.getLogger(StandAloneContainerServiceExecutor.class);
	
	/**
	 * サービス取引同期実行メソッド。<br/>
	 * サービスを実行するためには、以下の情報が必要です。<br/>
	 * ・アプリケーション名<br/>
	 * ・サービス名<br/>
	 * ・サービス取引名<br/>
	 * ・リクエストデータ<br/>
	 * 
	 * @param container			コンテナ
	 * @param applicationName	アプリケーション名
	 * @param serviceName		サービス名
	 * @param operationName		サービス取引名
	 * @param serviceArg		リクエストデータ
	 * @param requiredType		返り値の型
	 */
	@SuppressWarnings("unchecked")
	public static <R,S> S execute(ApplicationContainer container,
						String applicationName,
						String serviceName,
						String operationName,
						R serviceArg,
						Class<S> requiredType) throws NestedRuntimeException, NestedCheckedException{
		
		ContextHeader cheader = null;
		
		//コンテキストヘッダを生成する
		try{
			// The header class must be visible to the thread's context class loader, have a
			// no-argument constructor, and implement both ContextHeader and IOmmObject.
			cheader = (ContextHeader)Thread.currentThread().getContextClassLoader()
												.loadClass(container.getRequestHeaderClassName())
												.newInstance();
		}catch(Throwable e){
			throw new NestedRuntimeException(e.getMessage(),e);
		}
		IOmmObject headeromm = (IOmmObject)cheader; 
		headeromm.set("application", applicationName);
		headeromm.set("service", serviceName);
		headeromm.set("operation", operationName);
		
		Application application = null;
		// A failure while creating the header is thrown before this try, so the cleanup in finally
		// does not run in that case.
		try{
		application = container.lookupApplication(applicationName);
		Service service = application.lookupService(serviceName);
		ServiceOperation operation = service.lookupOperation(operationName);
		
		//リクエストデータの変換
		IOmmObject requestData = null;
		// The check uses class loader identity: if the argument's class comes from the
		// application's loader, the object is used as is; otherwise it is copied into that loader.
		if((serviceArg.getClass()).getClassLoader() == application.getClassLoaderRef().getClassLoader()){
			//クラスローダが同じなのでキャスト
			requestData = (IOmmObject) serviceArg;
		}else{
			//クラスローダが異なるので、java標準直列化→当該クラスローダで逆直列化
			try {
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				ObjectOutputStream oout = new ObjectOutputStream(bout);
				oout.writeObject(serviceArg);
				oout.flush();
				oout.reset();
				oout.close();
	
				OmmDeserializer deserializer = new OmmDeserializer(
						new ByteArrayInputStream(bout.toByteArray()),
						application.getClassLoaderRef().getClassLoader());
				// Reading the bytes back through the application's loader gives an object whose
				// class the service can cast to.
				requestData = (IOmmObject) deserializer.deserialize();
				deserializer.close();
			} catch (Exception e) {
				logger.error(e.getMessage(),e);
				throw new NestedRuntimeException(e.getMessage(),e);
			}
		}
		
		//構築済み情報から、リクエストオブジェクトを生成する。
		ResolvedRequest request = new ResolvedRequest(
				application,
				service,
				operation,
				cheader,
				requestData,
				RequestTrace.MessageType.BIN);
		
		S result = null;
		// Runs synchronously on the calling thread and returns the operation's response object.
		IOmmObject responseData = (IOmmObject) ServiceExecutor.execute(
				container,request);
		// A null response is returned as null whatever requiredType is.
		if(responseData == null){
			return null;
		}else if(requiredType.getClassLoader() == application.getClassLoaderRef().getClassLoader()){
			return (S)responseData;
		}else{
			try {
				//java標準直列化→当該クラスローダで逆直列化
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				ObjectOutputStream oout = new ObjectOutputStream(bout);
				oout.writeObject(responseData);
				oout.flush();
				oout.reset();
				oout.close();
	
				OmmDeserializer deserializer = new OmmDeserializer(
						new ByteArrayInputStream(bout.toByteArray()),
						requiredType.getClassLoader());
				result = (S) deserializer.deserialize();
				deserializer.close();
				return result;
			} catch (Exception e) {
				logger.error(e.getMessage(),e);
				throw new NestedRuntimeException(e.getMessage(),e);
			}
		}
		
		}finally{
			// Runs after every outcome once lookup has started, including exceptions thrown by the
			// service.
			ServiceExecutor.closeAsyncTaskExecutor();
			container.clearDeployHome();
		}
	}
}
