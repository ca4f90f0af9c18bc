package bxm.request;

import bxm.request.support.IOmmFieldType;

import java.io.OutputStream;
import java.util.Map;

/**
 * レスポンス解決。
 */
public interface ResponseResolver {

	void setHeaderFieldProperties(Map<String, IOmmFieldType> props);

	/**
	 * レスポンスを解決する。レスポンス形式はXMLである。
	 * 
	 * @param request リクエスト解決情報
	 * @param response エンドポイント実行結果
	 * @param outStream レスポンスストリーム
	 * @param charSet エンコーディング
	 * @throws Exception
	 */
	void resolveXmlResponse(ResolvedRequest request, ResolvedResponse response,
			OutputStream outStream, String charSet) throws Exception;

	/**
	 * レスポンスを解決する。レスポンス形式は固定長データである。
	 * 
	 * @param request リクエスト解決情報
	 * @param response エンドポイント実行結果
	 * @param outStream レスポンスストリーム
	 * @param charSet エンコーディング
	 * @throws Exception
	 */
	void resolveFldResponse(ResolvedRequest request,
			ResolvedResponse response, OutputStream outStream, String charSet)
			throws Exception;

	/**
	 * レスポンスを解決する。レスポンス形式はシリアライズオブジェクトである。
	 * 
	 * @param request リクエスト解決情報
	 * @param response エンドポイント実行結果
	 * @param outStream レスポンスストリーム
	 * @throws Exception
	 */
	void resolveSerializedObjectResponse(ResolvedRequest request,
			ResolvedResponse response, OutputStream outStream) throws Exception;

}
