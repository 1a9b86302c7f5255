package cn.bmob.newim.event;

/**
 * 交给应用的接收事件：在线消息{@link MessageEvent}和离线消息{@link OfflineMessageEvent}
 */
public interface IMEvent {
}
