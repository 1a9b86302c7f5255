/*
 * Keeps a map from remote socket address to BTPConnectionObj and routes command, channel and
 * relation-data calls to the entry for that address. handlerIn must register an address before its
 * command and channel methods are used. handlerOut removes the entry and clears its commands.
 */
package cn.bmob.newim.core.conn;

import cn.bmob.newim.core.command.CommandType;
import cn.bmob.newim.core.command.ICommand;

import com.koushikdutta.async.AsyncNetworkSocket;

import java.net.SocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BTPConnectionObjects
  implements IBTPHandlerConnection
{
  private final Map<SocketAddress, BTPConnectionObj> connections = new ConcurrentHashMap<>();

  private void connectionIn(SocketAddress address, AsyncNetworkSocket socket) {
    // Only the first socket seen for an address is kept. A later handlerIn with another socket for
    // the same address changes nothing until handlerOut removes the entry.
    if (!this.connections.containsKey(address)) {
      BTPConnectionObj obj = new BTPConnectionObj(socket);
      this.connections.put(address, obj);
    }
  }

  private void closeConnection(SocketAddress address) {
    BTPConnectionObj obj = this.connections.remove(address);
    if (obj != null) {
      obj.clear();
    }
  }

  public ICommand getACommand(SocketAddress address, int shortId) {
    // There is no null check here: for an address not registered through handlerIn, this method
    // and the other command and channel methods throw NullPointerException.
    return this.connections.get(address).getACommand(shortId);
  }

  public ICommand getACommand(SocketAddress address, int shortId, CommandType commandType) {
    return this.connections.get(address).getACommand(shortId, commandType);
  }

  public void removeACommand(SocketAddress address, int shortId) {
    this.connections.get(address).removeACommand(shortId);
  }

  public void handlerIn(SocketAddress address, AsyncNetworkSocket socket)
  {
    connectionIn(address, socket);
  }

  public void handlerOut(SocketAddress address) {
    closeConnection(address);
  }

  public void clearAllCommand(SocketAddress address) {
    this.connections.get(address).clear();
  }

  public AsyncNetworkSocket getHandlerChannel(SocketAddress address) {
    return this.connections.get(address).getChannel();
  }

  public void setRelationData(Object object, SocketAddress address)
  {
    // Unlike the command methods, both relation-data methods accept an unknown address: set does
    // nothing and get returns null.
    IBTPConnection connection = this.connections.get(address);
    if (connection != null)
      connection.setRelationData(object);
  }

  public Object getRelationData(SocketAddress address)
  {
    IBTPConnection connection = this.connections.get(address);
    if (connection == null) {
      return null;
    }
    return connection.getRelationData();
  }
}
