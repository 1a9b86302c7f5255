/*
 * Reports the server's verdict on a sent message to the MessageListener stored in the request. A
 * two-byte status code from the content decides the call: null on SUCCESS, a BmobException with
 * the server code otherwise, and ERROR_SDK_SEND_MESSAGE_ERROR if reading the content throws.
 */
package cn.bmob.newim.core.command;

import android.content.Context;

import cn.bmob.newim.core.config.ResponseCode;
import cn.bmob.newim.core.packet.IDataPacket;
import cn.bmob.newim.core.packet.request.RequestObject;
import cn.bmob.newim.core.util.ByteUnits;
import cn.bmob.newim.listener.MessageListener;
import cn.bmob.v3.exception.BmobException;

import com.koushikdutta.async.AsyncNetworkSocket;

/**SendMessageReply：接收服务端发送过来的发送消息的反馈
 */
public class CommandSendMessageReply implements ICommand {
	
	Context context;
	private IDataPacket packet;
	MessageListener listener;
	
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
		this.packet=mRequestObject.getResponseData();//接收指令
		// The listener may be null, in which case the result is dropped.
		this.listener=(MessageListener)mRequestObject.getResponseListener();//发送消息的回调监听
		
		try{
			byte[] msg  = packet.contentData();// 数据
			byte[] code=new byte[2];
			for (int i = 0; i < code.length; i++) {
				// Content shorter than two bytes throws here and is reported through the catch
				// block.
				code[i] = msg[i];
			}
			int codeValue = ByteUnits.bytes2IntBE(code);
			ResponseCode respondCode=ResponseCode.getRespondCode(codeValue);
			if(respondCode==ResponseCode.SUCCESS){
				if(listener!=null){
					listener.internalDone(null);
				}
			}else{
				if(listener!=null){
					listener.internalDone(new BmobException(codeValue, ResponseCode.getResponseMsgByCode(respondCode)));
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			if(listener!=null){
				// The exception message becomes the error text, so it may be null.
				listener.internalDone(new BmobException(ResponseCode.ERROR_SDK_SEND_MESSAGE_ERROR.getValue(), e.getMessage()));
			}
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
