/*
 * Registry from CommandType to ICommand class; initClass fills it, and createCommand builds a new
 * instance on each call.
 */
package cn.bmob.newim.core.command;

import java.util.HashMap;
import java.util.Map;

/**指令工厂，按指令类型创建对应的指令实例
 */
public class CommandFactory {
	
	private static final Map<CommandType, Class<? extends ICommand>> commandMaps = new HashMap<CommandType, Class<? extends ICommand>>(10);
	
	public static final void initClass(CommandType command,Class<? extends ICommand> clazz){
		 commandMaps.put(command,clazz);
	}
	
	public static final ICommand createCommand(CommandType commandType) throws InstantiationException, IllegalAccessException{
		// An unregistered type yields null from the map and a NullPointerException here.
		return commandMaps.get(commandType).newInstance();
	}

}
