package cn.bmob.newim.listener;

/**
 * 请求对象所持有的应答监听
 */
public interface IListener {
}
