package bxm.container;

import bxm.common.Context;
import bxm.instance.context.control.ControlParameters;
import bxm.request.ContextHeader;

/**
 * サービス実行イベントの拡張ポイントを提供するインターフェイス
 *   1.サービス実行前処理
 *   2.サービス実行後処理
 *   3.サービス実行Context生成後処理
 * 
 */
public interface ServiceExecutorInterceptor {
	/** サービス実行前処理イベント */
	public void beforeExecution(ContextHeader requestHeader, ContextHeader responseHeader, ServiceLinkParameter rlp, ControlParameters cp, Context context);
	
	/** サービス実行後処理イベント */
	public void afterExecution(ContextHeader requestHeader, ContextHeader responseHeader, ServiceLinkParameter rlp);
	
	/** サービス実行Context生成後処理イベント */
	public void postProcessAfterCreationContext(ContextHeader requestHeader, Context context);
}
