/*
 * Holds the state of one socket connection: its socket, a table of commands keyed by command id,
 * and an optional weakly held object tied to the connection. Commands are looked up by id, and
 * when a type is given they are created on demand through CommandFactory.
 */
package cn.bmob.newim.core.conn;

import cn.bmob.newim.core.command.CommandFactory;
import cn.bmob.newim.core.command.CommandType;
import cn.bmob.newim.core.command.ICommand;

import com.koushikdutta.async.AsyncNetworkSocket;

import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentHashMap;

public class BTPConnectionObj
  implements IBTPConnection
{
  /**
   * Held weakly, so the tied object may be garbage-collected, and getRelationData then returns
   * null.
   */
  private WeakReference<Object> relationData;
  AsyncNetworkSocket mSocket;
  private final ConcurrentHashMap<Integer, ICommand> commands;

  public BTPConnectionObj(AsyncNetworkSocket socket)
  {
    this.mSocket = socket;
    this.commands = new ConcurrentHashMap<>();
  }

  /**
   * Returns the stored command for the id, or creates one for commandType and stores it under that
   * id. If the factory throws, the stack trace is printed and null is returned.
   */
  private final ICommand getACommandByID(int commandID, CommandType commandType) {
    ICommand command = this.commands.get(commandID);
    if (command == null) {
      try {
        command = CommandFactory.createCommand(commandType);
        synchronized (this.commands) {
          this.commands.put(commandID, command);
        }
        return command;
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    return command;
  }

  /**
   * Lookup only: returns null when no command is stored for the id, and never creates one.
   */
  public ICommand getACommand(int shortId) {
    return this.commands.get(shortId);
  }

  public ICommand getACommand(int shortId, CommandType commandType) {
    return getACommandByID(shortId, commandType);
  }

  public void removeACommand(int shortId) {
    this.commands.remove(shortId);
  }

  public void clear() {
    this.commands.clear();
  }

  public void setRelationData(Object object) {
    if (this.relationData != null) {
      this.relationData.clear();
      this.relationData = null;
    }
    this.relationData = new WeakReference<>(object);
  }

  public Object getRelationData()
  {
    Object res = null;
    if (this.relationData != null) {
      res = this.relationData.get();
    }
    return res;
  }

  public AsyncNetworkSocket getChannel()
  {
    return this.mSocket;
  }
}
