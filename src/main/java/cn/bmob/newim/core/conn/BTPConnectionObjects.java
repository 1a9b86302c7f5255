package cn.bmob.newim.core.conn;

import cn.bmob.newim.core.command.CommandType;
import cn.bmob.newim.core.command.ICommand;

import com.koushikdutta.async.AsyncNetworkSocket;

import java.net.SocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps each remote address to its connection state. It is backed by ConcurrentHashMap, so null
 * keys and values are rejected.
 */
public class BTPConnectionObjects
  implements IBTPHandlerConnection
{
  private final Map<SocketAddress, BTPConnectionObj> aryObjects = new ConcurrentHashMap<>();

  /**
   * The first registration for an address wins. Later calls keep the original socket and commands.
   */
  private void connectionIn(SocketAddress channel, AsyncNetworkSocket socket) {
    if (!this.aryObjects.containsKey(channel)) {
      BTPConnectionObj obj = new BTPConnectionObj(socket);
      this.aryObjects.put(channel, obj);
    }
  }

  /**
   * Removes the entry, then drops its commands. An unknown address is ignored.
   */
  private void closeConnection(SocketAddress channel) {
    BTPConnectionObj obj = this.aryObjects.remove(channel);
    if (obj != null) {
      obj.clear();
    }
  }

  /**
   * The command and channel accessors expect the address to be registered through handlerIn. An
   * unknown address throws NullPointerException.
   */
  public ICommand getACommand(SocketAddress channel, int shortId) {
    return this.aryObjects.get(channel).getACommand(shortId);
  }

  public ICommand getACommand(SocketAddress channel, int shortId, CommandType commandType) {
    return this.aryObjects.get(channel).getACommand(shortId, commandType);
  }

  public void removeACommand(SocketAddress channel, int shortId) {
    this.aryObjects.get(channel).removeACommand(shortId);
  }

  public void handlerIn(SocketAddress channel, AsyncNetworkSocket socket)
  {
    connectionIn(channel, socket);
  }

  public void handlerOut(SocketAddress channel) {
    closeConnection(channel);
  }

  public void clearAllCommand(SocketAddress channel) {
    this.aryObjects.get(channel).clear();
  }

  public AsyncNetworkSocket getHandlerChannel(SocketAddress channel) {
    return this.aryObjects.get(channel).getChannel();
  }

  /**
   * Unlike the command accessors, this accepts an unregistered address and does nothing.
   */
  public void setRelationData(Object object, SocketAddress channel)
  {
    IBTPConnection connection = this.aryObjects.get(channel);
    if (connection != null)
      connection.setRelationData(object);
  }

  /**
   * Returns null for an unregistered address or for collected relation data.
   */
  public Object getRelationData(SocketAddress channel)
  {
    IBTPConnection connection = this.aryObjects.get(channel);
    if (connection == null) {
      return null;
    }
    return connection.getRelationData();
  }
}
