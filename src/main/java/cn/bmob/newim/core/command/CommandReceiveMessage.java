/*
 * Turns a pushed message packet into an app-level message event. The content is decoded to a
 * string, parsed as JSON into ReceiveData and then a BmobIMMessage, and checked against the
 * current user's local database. Only a message not yet stored is passed to BmobIM.handlerMessage;
 * a duplicate is just logged. No reply is written and no listener is called.
 */
package cn.bmob.newim.core.command;

import android.content.Context;
import android.util.Log;

import cn.bmob.newim.BmobIM;
import cn.bmob.newim.bean.BmobIMMessage;
import cn.bmob.newim.core.BmobIMClient;
import cn.bmob.newim.core.packet.IDataPacket;
import cn.bmob.newim.core.packet.entity.ReceiveData;
import cn.bmob.newim.core.packet.request.RequestObject;
import cn.bmob.newim.core.util.ByteUnits;
import cn.bmob.newim.db.BmobIMDBManager;
import cn.bmob.newim.util.IMLogger;

import com.koushikdutta.async.AsyncNetworkSocket;

import org.json.JSONException;
import org.json.JSONObject;

/**接收服务端发送过来的消息
 */
public class CommandReceiveMessage  implements ICommand {
	
	Context context;
	private IDataPacket packet;

	@Override
	public short commandID() {
		return packet.commandID();
	}

	@Override
	public CommandType commandType() {
		return packet.commandType();
	}

	@Override
	public void executeCommand(Context context,AsyncNetworkSocket socket, RequestObject mRequestObject) {
		
		this.context=context;
		packet = mRequestObject.getResponseData();//接收指令
		try{
			String msg = ByteUnits.byte2String(packet.contentData());// 数据
			try {
				IMLogger.i("msg:"+msg);
				JSONObject json = new JSONObject(msg);
				ReceiveData data = new ReceiveData(json);
				BmobIMMessage message = new BmobIMMessage(data);
				// The conversation is keyed by the sender's id.
				message.setConversationId(message.getFromId());
				//如果本地已存在当前接收到的消息，则不在处理
				String uid = BmobIM.getInstance().getCurrentUid();
				if(!BmobIMDBManager.getInstance(uid).containMessage(message)){
					BmobIM.handlerMessage(BmobIMClient.getInstance().getOrCreateMessageEvent(uid,message));
				}else{
					Log.i("bmob", "local cache contain this msg:" +
							 message.getConversationId() + ","
							 + message.getMsgType() + ","
							 + message.getContent());
				}

			} catch (JSONException e) {
				e.printStackTrace();
				IMLogger.e(e);
			}

		}catch(Exception e){
			e.printStackTrace();
			IMLogger.e(e);
		}		
	}

	@Override
	public void relationData(Object packet) {		
	}

	@Override
	public boolean isFinished() {
		return true;
	}

	@Override
	public void channelClose() {		
	}

	@Override
	public void clear() {
	}

}
