/*
 * Base pre-processor for applications that treats every service as runnable and leaves request
 * processing to subclasses.
 */
package bxm.app;

import bxm.PreProcessor;
import bxm.common.Context;
import bxm.instance.context.control.ControlParameters;
import bxm.omm.root.IOmmObject;
import bxm.request.ContextHeader;

/**
 * BXMフレームワークのコードを含むサービス実行可能チェックを判定するアダプタークラス
 */
public abstract class ApplicationPreProcessorAdapter implements PreProcessor {

    /**
     * Returning true means control parameters never block a service unless a subclass overrides
     * this check.
     */
    @Override
    public boolean checkIfRunnableService(ControlParameters controlParameters) {
        //アプリケーションに特化したサービス実行可能の判定ロジックを実装する場合、本メソッドをオーバライドする
        return true;
    }

    @Override
    public abstract void preProcess(Context traceContext, ContextHeader header, IOmmObject reqOmm) throws Exception;

}
