package bxm.instance.message;

/**
 * 包含原因的消息
 */
public interface ErrorMessage extends Message {

    /**
     * 获取异常原因
     *
     * @return 异常原因
     */
    Throwable getCause();
}
