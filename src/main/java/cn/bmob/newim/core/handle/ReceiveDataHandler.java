/*
 * Splits the incoming TCP byte stream into frames and runs a command for each one. A frame is a
 * 4-byte big-endian length, followed by that many bytes: a 2-byte version, a 4-byte command type,
 * a 4-byte id, then the body. decoderBuffer either copies out one whole frame or stores a partial
 * one in packet for the next chunk. decoderSuccess parses the header, finds or creates the
 * ICommand for the id in the shared registry, attaches the matching request and runs the command.
 */
package cn.bmob.newim.core.handle;

import android.content.Context;

import cn.bmob.newim.core.BmobIMClient;
import cn.bmob.newim.core.command.CommandType;
import cn.bmob.newim.core.command.ICommand;
import cn.bmob.newim.core.conn.BTPConnectionHelper;
import cn.bmob.newim.core.conn.IBTPHandlerConnection;
import cn.bmob.newim.core.packet.ReceivePacketData;
import cn.bmob.newim.core.packet.request.RequestManager;
import cn.bmob.newim.core.packet.request.RequestObject;
import cn.bmob.newim.core.util.ByteUnits;
import cn.bmob.newim.util.IMLogger;

import com.koushikdutta.async.AsyncNetworkSocket;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.callback.DataCallback;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Arrays;

public class ReceiveDataHandler implements DataCallback {

	public ReceiveDataHandler(Context ctx, AsyncNetworkSocket socket) {
		this.mSocket = socket;
		this.context = ctx;
		manager = RequestManager.getInstance(ctx);
	}

	private final byte[] byteLen = new byte[4];// 用于解析消息包的长度
	/**
	 * Carries a partial frame across calls: readLen counts the bytes kept so far, including the
	 * length prefix, content holds those bytes, and packetLen holds the length once it is decoded.
	 */
	private final ReceivePackInfo packet = new ReceivePackInfo();
	AsyncNetworkSocket mSocket;
	Context context;
	private final IBTPHandlerConnection helper = BTPConnectionHelper.connectionObjects();
	RequestManager manager;

	@Override
	public void onDataAvailable(DataEmitter emitter, ByteBufferList byteBufferList) {
		try {
			InetSocketAddress inetSocketAddress = mSocket.getRemoteAddress();// 获取远端地址
			// Registers this socket under its remote address on every chunk; the first entry stays
			// in place. decoderSuccess depends on this entry existing.
			helper.handlerIn(inetSocketAddress, mSocket);
			byte[] buf = byteBufferList.getAllByteArray();
			int dataLen = buf.length;
			int available_len = buf.length;
			int offset = 0;
			while (available_len > 0) {
				int read_len = packet.getReadLen();

				if (read_len > 0) {

					// One to three length bytes were buffered on the previous call, and this
					// chunk's first bytes complete the prefix.
					if (read_len < 4) {// 此时需要再接收4 - read_len个字节，即长度字段的剩余字节
						IMLogger.i("接收不足4个字节:" + packet.getContent().length);
						for (int i = 0; i < 4; i++) {
							// Example: with two buffered bytes b0 b1 and a chunk starting c0 c1,
							// the prefix becomes b0 b1 c0 c1.
							byteLen[i] = i < read_len ? packet.getContent()[i] : buf[i - read_len];
						}

						int packetLen = ByteUnits.bytes2IntBE(byteLen);
						packet.setPacketLen(packetLen);

						available_len = decoderBuffer(inetSocketAddress, available_len, read_len, packetLen, offset, buf);
						offset = dataLen - available_len;

					} else {// 此时已经接收了4个以上字节数据

						int packetLen = packet.getPacketLen();
						IMLogger.i("已经接收了4个以上的字节:" + packetLen);
						// A packetLen below 1 means the prefix was buffered but not yet decoded,
						// so it is rebuilt from the first four buffered bytes.
						if (packetLen < 1) {// 说明包长度尚未解析
							byteLen[0] = packet.getContent()[0];
							byteLen[1] = packet.getContent()[1];
							byteLen[2] = packet.getContent()[2];
							byteLen[3] = packet.getContent()[3];
							packetLen = ByteUnits.bytes2IntBE(byteLen);
							IMLogger.i("包长度不足1：" + packetLen);
							packet.setPacketLen(packetLen);
						}

						available_len = decoderBuffer(inetSocketAddress, available_len, read_len, packetLen, offset, buf);
						offset = dataLen - available_len;

					}

				} else {// 表示无缓存的数据

					if (available_len < 4) {// 此时不能解析出一个长度字段来
						
						// Too few bytes to form a length prefix: keep them for the next chunk and
						// stop.
						packet.setReadLen(available_len);
						packet.setContent(Arrays.copyOfRange(buf, offset, offset + available_len));
						return;
					}
					byteLen[0] = buf[offset];
					byteLen[1] = buf[offset + 1];
					byteLen[2] = buf[offset + 2];
					byteLen[3] = buf[offset + 3];

					int packetLen = ByteUnits.bytes2IntBE(byteLen);

					available_len = decoderBuffer(inetSocketAddress, available_len, 0, packetLen, offset, buf);
					offset = dataLen - available_len;

				}
			}

		} catch (Exception e) {
			// Logs the error, and the rest of the chunk is dropped. Buffered state in packet is
			// reset, so the next chunk starts a new frame.
			e.printStackTrace();
			IMLogger.e("BTPReceiveDataHandler 异常："+e.getMessage());
			packet.clear();
		}
	}

	protected int decoderBuffer(SocketAddress socketAddr, int available_len, int read_len, int packetLen, int offset, byte[] buf) {

		// The lower bound covers the 10-byte header that decoderSuccess reads, and the upper bound
		// keeps packetLen + 4 from overflowing an int. An invalid length drops the buffered state,
		// and returning 0 discards the rest of the chunk.
		if (packetLen < 10 || packetLen > Integer.MAX_VALUE - 4) {// 包长度至少包含版本、指令类型和唯一识别id
			IMLogger.e("BTPReceiveDataHandler 包长度无效：" + packetLen);
			packet.clear();
			return 0;
		}

		/**
		 * 判断方法非常简单，只需要看一下available_len(可用余量) + read_len(已接收的数据量) 是否 大于一个完整的数据包
		 */
		if (available_len + read_len >= packetLen + 4) {// 已经满足一个用户的数据包
			byte[] packBuf = new byte[packetLen];

			// Example: read_len 6 (the prefix plus 2 body bytes) with packetLen 12 copies 2
			// buffered bytes, then 10 bytes from buf. With 20 bytes available, 20 + 6 - 12 - 4 =
			// 10 bytes are left.
			if (read_len > 4) {
				byte[] buffered = packet.getContent();
				for (int i = 0; i < read_len - 4; i++) {
					packBuf[i] = buffered[i + 4];
				}

				for (int i = 0; i < packetLen - read_len + 4; i++) {// 直接截取该数据包
					packBuf[i + read_len - 4] = buf[i + offset];
				}

			} else {
				for (int i = 0; i < packetLen; i++) {// 直接截取该数据包
					// With read_len 0 this skips the whole 4-byte prefix in buf. With read_len 2
					// it skips only the 2 prefix bytes that arrived in this chunk.
					packBuf[i] = buf[i + offset + 4 - read_len];// 需要注意没有接收的长度字段占了read_len.
				}

			}
			decoderSuccess(socketAddr, packBuf);
			packet.clear();
			available_len = available_len + read_len - packetLen - 4;
		} else {
			IMLogger.i("不足一个完整数据包..." + available_len+","+read_len);
			// 还需要继续接收
			byte[] pending = new byte[available_len + read_len];
			if (read_len > 0) {// 说明有数据需要重新设置
				byte[] buffered = packet.getContent();
				for (int i = 0; i < read_len; i++) {
					pending[i] = buffered[i];
				}
			}
			for (int i = 0; i < available_len; i++) {
				pending[read_len + i] = buf[i + offset];
			}
			// 设置数据
			packet.setContent(pending);
			packet.setReadLen(pending.length);// 已读取了该长度字节
			available_len = 0;
		}
		return available_len;
	}

	/**
	 * 解析出消息包
	 * @param socketAddr
	 * @param packBuf
	 * @Title: decoderSuccess
	 */
	protected void decoderSuccess(SocketAddress socketAddr, byte[] packBuf) {

		byte[] read_version = new byte[2];
		read_version[0] = packBuf[0];
		read_version[1] = packBuf[1];
		ByteUnits.bytes2ShortBE(read_version);

		byte[] read_commandType = new byte[4];
		read_commandType[0] = packBuf[2];
		read_commandType[1] = packBuf[3];
		read_commandType[2] = packBuf[4];
		read_commandType[3] = packBuf[5];

		int commandType = ByteUnits.bytes2IntBE(read_commandType);// 指令类型

		byte[] read_shortId = new byte[4];
		read_shortId[0] = packBuf[6];
		read_shortId[1] = packBuf[7];
		read_shortId[2] = packBuf[8];
		read_shortId[3] = packBuf[9];
		int shortId = ByteUnits.bytes2IntBE(read_shortId);// 这个是唯一识别id

		// The body is whatever follows the 10 header bytes, so a frame of exactly 10 bytes gives
		// an empty body.
		byte[] content = new byte[packBuf.length - 2 - 4 - 4];

		for (int i = 0; i < content.length; i++) {
			content[i] = packBuf[i + 10];// 消息体内容
		}

		ICommand command = null;

		// The id is narrowed to short here and for a new RequestObject, while the registry and
		// request lookups use the full int.
		ReceivePacketData packet = new ReceivePacketData((short) shortId, CommandType.getCommandType(commandType), content);

		// A stored command for the id is reused across frames. Only when none is stored is one
		// created from this frame's command type.
		command = helper.getACommand(socketAddr, shortId);// 查询是否存在该ICommand对象
		if (command == null) {
			command = helper.getACommand(socketAddr, shortId, CommandType.getCommandType(commandType));
		}

		RequestObject request =manager.getRequestByCommandId(shortId);
		// No pending request for the id: a new one is built from the frame header, so the command
		// still receives the response data.
		if(request==null)
			request=new RequestObject((short) shortId, CommandType.getCommandType(commandType),null);
		request.setResponseData(packet);

		command.executeCommand(context, mSocket, request);

		// Only finished commands are removed, along with their request in BmobIMClient's request
		// manager. Unfinished ones stay registered for later frames with the same id.
		if (command.isFinished()) {// 如果是一次性ICommand就将其移除
			helper.removeACommand(socketAddr, command.commandID());
			command.clear();
			BmobIMClient.getInstance().requestManager.removeRequest(shortId);
		}

	}

}
