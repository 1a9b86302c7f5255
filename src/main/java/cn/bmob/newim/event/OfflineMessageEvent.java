/*
 * Carries a batch of offline messages as one event: a map from a string key to lists of
 * MessageEvent, plus a total passed in by the caller, which the class never checks against the
 * map.
 */
package cn.bmob.newim.event;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 接收事件：离线消息事件
 */
public class OfflineMessageEvent implements IMEvent, Serializable {

    /**
     * 离线消息事件集合
     */
    Map<String, List<MessageEvent>> eventMap;

    int totalNumber;

    public OfflineMessageEvent(int totalNumber,Map<String, List<MessageEvent>> eventMap){
      this.eventMap = eventMap;
      this.totalNumber = totalNumber;
    }

    public Map<String, List<MessageEvent>> getEventMap() {
        return eventMap;
    }

    public int getTotalNumber(){
        return totalNumber;
    }


}
