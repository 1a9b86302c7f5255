/*
 * Numeric request states from 0 to 4, held by RequestObject; INIT is 0, the same as the int
 * default.
 */
package cn.bmob.newim.core.packet.request;

/**
 *  请求的状态
 *
 */
public class RequestState {

    public static int INIT = 0; // 初始状态
    public static int START = 1;
    public static int PROGRESS = 2; // 请求处理中
    public static int ERROR = 3;
    public static int FINISH = 4; // 请求正常完成

}
