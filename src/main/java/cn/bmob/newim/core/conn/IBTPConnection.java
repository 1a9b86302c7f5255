/*
 * Per-socket registry of commands, looked up by id and optionally by type, plus one slot of
 * associated data and the socket itself.
 */
package cn.bmob.newim.core.conn;

import cn.bmob.newim.core.command.CommandType;
import cn.bmob.newim.core.command.ICommand;

import com.koushikdutta.async.AsyncNetworkSocket;

/**
 * 一个socket连接上的指令和关联数据
 */
public interface IBTPConnection {

    ICommand getACommand(int shortId);

    ICommand getACommand(int shortId, CommandType commandType);

    void removeACommand(int shortId);

    void clear();

    void setRelationData(Object object);

    Object getRelationData();

    AsyncNetworkSocket getChannel();
}
