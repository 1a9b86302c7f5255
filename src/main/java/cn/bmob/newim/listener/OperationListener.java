/*
 * Holds Result, whose public field t carries a callback's value back to a caller that waits
 * synchronously.
 */
package cn.bmob.newim.listener;

/**
 * 操作结果
 */
public interface OperationListener {

    /**
     * 同步调用时保存回调结果
     */
    class Result<T> {
        public T t;
    }
}
