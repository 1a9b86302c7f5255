/*
 * Gives one process-wide registry of per-address connections. The static field holds a single
 * BTPConnectionObjects and connectionObjects returns it directly. Every instance method forwards
 * to that object, so all instances and all callers share the same connection and command state.
 */
package cn.bmob.newim.core.conn;

import cn.bmob.newim.core.command.CommandType;
import cn.bmob.newim.core.command.ICommand;

import com.koushikdutta.async.AsyncNetworkSocket;

import java.net.SocketAddress;

public class BTPConnectionHelper
  implements IBTPHandlerConnection
{
  /**
   * Created once when the class loads. Because it is static, data registered for an address
   * through any instance can be seen through every other instance.
   */
  private static final IBTPHandlerConnection helper = new BTPConnectionObjects();

  public static final IBTPHandlerConnection connectionObjects()
  {
    return helper;
  }

  /**
   * Declared final, so a subclass cannot change how a socket is registered.
   */
  public final void handlerIn(SocketAddress address, AsyncNetworkSocket socket)
  {
    helper.handlerIn(address, socket);
  }

  public void handlerOut(SocketAddress address) {
    helper.handlerOut(address);
  }

  public ICommand getACommand(SocketAddress address, int commandID) {
    return helper.getACommand(address, commandID);
  }

  public ICommand getACommand(SocketAddress address, int commandID, CommandType commandType) {
    return helper.getACommand(address, commandID, commandType);
  }

  public void removeACommand(SocketAddress address, int commandID)
  {
    helper.removeACommand(address, commandID);
  }

  public void clearAllCommand(SocketAddress address)
  {
    helper.clearAllCommand(address);
  }

  public AsyncNetworkSocket getHandlerChannel(SocketAddress address)
  {
    return helper.getHandlerChannel(address);
  }

  public void setRelationData(Object object, SocketAddress address)
  {
    helper.setRelationData(object, address);
  }

  public Object getRelationData(SocketAddress address)
  {
    return helper.getRelationData(address);
  }
}
