/*
 * Handles the server's handshake reply by reading a two-byte status code from the content and
 * announcing the outcome as a local broadcast keyed by the request's command id. No listener is
 * called; the broadcast carries null on success and a BmobException otherwise.
 */
package cn.bmob.newim.core.command;

import android.content.Context;

import cn.bmob.newim.core.config.ResponseCode;
import cn.bmob.newim.core.packet.IDataPacket;
import cn.bmob.newim.core.packet.request.RequestObject;
import cn.bmob.newim.core.util.ByteUnits;
import cn.bmob.newim.util.IMLogger;
import cn.bmob.newim.util.Utils;
import cn.bmob.v3.exception.BmobException;

import com.koushikdutta.async.AsyncNetworkSocket;

/**HandShakeReply：接收服务端反馈的HandShake返回消息
 */
public class CommandHandShakeReply implements ICommand{
	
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
		packet=mRequestObject.getResponseData();//接收指令
		try{
			byte[] msg  = packet.contentData();// 数据
			byte[] code=new byte[2];
			for (int i = 0; i < code.length; i++) {
				// Content shorter than two bytes throws here.
				code[i] = msg[i];
			}
			int codeValue = ByteUnits.bytes2IntBE(code);
			ResponseCode respCode= ResponseCode.getRespondCode(codeValue);
			BmobException e =null;
			// Any code other than SUCCESS becomes an exception built from the server code and its
			// mapped message.
			if(respCode!= ResponseCode.SUCCESS){
				e = new BmobException(codeValue, ResponseCode.getResponseMsgByCode(respCode));
			}
			Utils.sendLocalBroadcast(mRequestObject.getCommandId(),e);
		}catch(Exception e){
			e.printStackTrace();
			IMLogger.e("解析handshakeReply出错："+e);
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
