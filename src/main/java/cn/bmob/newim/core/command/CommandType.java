/*
 * Names the protocol's command codes, each constant holding its numeric value.
 */
package cn.bmob.newim.core.command;

/** 指令类型，通过{@link #getValue()}获取当前指令的唯一值
 */
public enum CommandType {
	NULL(0), AUTH(7), AUTH_REPLY(8), HAND_SHAKE(9), HAND_SHAKE_REPLY(10), SEND_MESSAGE(
			11), MESSAGE_REPLY(12), RECEIVE_MESSAGE(13);
	int value;

	CommandType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public static final CommandType getCommandType(int value) {
		// Maps a raw code back to its constant, e.g. 12 gives MESSAGE_REPLY; 0 and any unknown
		// value give NULL.
		switch (value) {
		case 7:
			return CommandType.AUTH;
		case 8:
			return CommandType.AUTH_REPLY;
		case 9:
			return CommandType.HAND_SHAKE;
		case 10:
			return CommandType.HAND_SHAKE_REPLY;
		case 11:
			return CommandType.SEND_MESSAGE;
		case 12:
			return CommandType.MESSAGE_REPLY;
		case 13:
			return CommandType.RECEIVE_MESSAGE;
		default:
			return CommandType.NULL;
		}
	}

}
