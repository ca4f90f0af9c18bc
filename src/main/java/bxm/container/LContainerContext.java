/*
 * Returns the current ContextTrace context as a plain Context, without casting it.
 */
package bxm.container;

import bxm.common.Context;
import bxm.common.ContextTrace;

/**
 * コンテナ内における現在のコンテキストの取得。
 * 
 */
public class LContainerContext {
    public static Context getCurrentContainerContext(){
        return ContextTrace.getCurrentContext();
    }
}
