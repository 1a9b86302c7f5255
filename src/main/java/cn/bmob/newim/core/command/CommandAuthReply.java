/*
 * Handles the server's reply to an auth request. The first two bytes of the reply content are read
 * as a status code. On success the socket is sent a handshake request, given a ReceiveDataHandler
 * for later data, and handed to the AuthListener. Any other code, or a parse failure, reaches the
 * listener as a BmobException, and no handshake goes out.
 */
package cn.bmob.newim.core.command;

import android.content.Context;

import cn.bmob.newim.core.BmobIMClient;
import cn.bmob.newim.core.config.ResponseCode;
import cn.bmob.newim.core.handle.ReceiveDataHandler;
import cn.bmob.newim.core.packet.IDataPacket;
import cn.bmob.newim.core.packet.request.RequestObject;
import cn.bmob.newim.core.util.ByteUnits;
import cn.bmob.newim.listener.AuthListener;
import cn.bmob.newim.util.IMLogger;
import cn.bmob.v3.exception.BmobException;

import com.koushikdutta.async.AsyncNetworkSocket;

/**AuthReply：接收服务端反馈的Auth返回消息
 */
public class CommandAuthReply implements ICommand {
	Context context;
	private IDataPacket packet;
	AuthListener listener;
	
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
		packet=mRequestObject.getResponseData();//接收指令
		// The listener is taken from the request and may be null, so every callback below is
		// guarded.
		this.listener=(AuthListener)mRequestObject.getResponseListener();
		try{
			byte[] msg  = packet.contentData();// 数据
			byte[] code=new byte[2];
			for (int i = 0; i < code.length; i++) {
				// Content shorter than two bytes throws here and ends in the catch block as
				// ERROR_SDK_AUTH_ERROR.
				code[i] = msg[i];
			}
			int codeValue = ByteUnits.bytes2IntBE(code);
			ResponseCode respondCode= ResponseCode.getRespondCode(codeValue);
			if(respondCode== ResponseCode.SUCCESS){
				//优先使用已存在的握手指令，没有则新建
				RequestObject requestObject = BmobIMClient.getInstance().requestManager.getRequestByCommandType(CommandType.HAND_SHAKE);
				if (requestObject == null) {
					requestObject = BmobIMClient.getInstance().requestManager.createHandShakeRequest();
				}
				socket.write(requestObject.getRequestPacket());
				//为Socket设置接收数据入口
				if (!(socket.getDataCallback() instanceof ReceiveDataHandler)) {
					socket.setDataCallback(new ReceiveDataHandler(context,socket));
				}
				if (listener!=null) {
					// Success reports the socket with a null exception.
					listener.internalDone(socket,null);
				}
			}else{
				if(listener!=null){
					listener.internalDone(new BmobException(codeValue, ResponseCode.getResponseMsgByCode(respondCode)));
				}
				IMLogger.e("服务端返回的auth指令错误码："+codeValue);
			}
		}catch(Exception e){
			IMLogger.e("解析auth指令出错："+e);
			if(listener!=null){
				listener.internalDone(new BmobException(ResponseCode.ERROR_SDK_AUTH_ERROR.getValue(), e.getMessage()));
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
