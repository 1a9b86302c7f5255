/*
 * Same per-connection operations as IBTPConnection, but every call names the remote address that
 * selects the connection. handlerIn takes a socket for an address, while handlerOut takes only the
 * address.
 */
package cn.bmob.newim.core.conn;

import cn.bmob.newim.core.command.CommandType;
import cn.bmob.newim.core.command.ICommand;

import com.koushikdutta.async.AsyncNetworkSocket;

import java.net.SocketAddress;

/**
 * 按远端地址管理各连接的指令和关联数据
 */
public interface IBTPHandlerConnection {

    void handlerIn(SocketAddress address, AsyncNetworkSocket socket);

    void handlerOut(SocketAddress address);

    ICommand getACommand(SocketAddress address, int commandID);

    ICommand getACommand(SocketAddress address, int commandID, CommandType commandType);

    void removeACommand(SocketAddress address, int commandID);

    void clearAllCommand(SocketAddress address);

    AsyncNetworkSocket getHandlerChannel(SocketAddress address);

    void setRelationData(Object object, SocketAddress address);

    Object getRelationData(SocketAddress address);
}
