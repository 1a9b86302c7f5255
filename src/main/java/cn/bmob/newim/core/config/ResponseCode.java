/*
 * Maps numeric server and SDK response codes to Chinese messages. getRespondCode turns an int back
 * into a constant, and getResponseMsgByCode gives text for a constant from its own branches rather
 * than from msg.
 */
package cn.bmob.newim.core.config;

public enum ResponseCode {
	SUCCESS(20000,"成功"),
	ERROR_AUTH_PARAMS(20201,"验证参数错误"),
	ERROR_HANDSHAKE_PARAMS(20202,"心跳参数错误"),
	ERROR_SEND_MESSAGE_PARAMS(20203,"发送消息参数错误"),
	ERROR_UNKNOWN_PACKAGE_TYPE(20301,"未知的包类型"),
	ERROR_AUTH_INIT(20302,"进行该操作前先进行auth操作"),
	ERROR_AUTH_INIT_REDIS(20303,"auth阶段初始化app时获取redis错误"),
	ERROR_AUTH_PARAMS_NULL(20304,"auth传入的参数有空值"),
	
	ERROR_SDK_CONNECT_ERROR(21000,"连接失败"),
	ERROR_SDK_AUTH_ERROR(21001,"auth验证错误"),
	ERROR_SDK_PARAMS_NULL(21002,"参数为空"),
	ERROR_SDK_SOCKET_CLOSE(21003,"socket未连接"),
	ERROR_SDK_MESSAGE_NULL(21004,"发送内容为空"),
	ERROR_SDK_NO_NETWORK(21005,"无网络连接"),
	ERROR_SDK_NO_LOGIN(21006,"用户未登录"),
	ERROR_SDK_MESSAGE_TYPE_NULL(21007,"消息类型为空"),
	ERROR_SDK_TOO_LARGE_CONTENT(21008,"消息内容过长（不可超过100k)"),
	ERROR_SDK_FILE_MESSAGE_NULL(21009,"文件类型的消息需设置remoteUrl和localPath两者中的一个"),
	ERROR_SDK_FILE_NOT_EXIST(21010,"文件不存在"),
	ERROR_SDK_SEND_MESSAGE_ERROR(21011,"解析SendMessageReply指令出错");
	
	/**
	 * getRespondCode matches on this field, so values should stay unique; with a duplicate, the
	 * first declared constant would win.
	 */
	int value;
	String msg;
	
	private ResponseCode(int value,String msg) {
		this.value = value;
		this.msg = msg;
	}

	public int getValue() {
		return value;
	}

	public String getMsg() {
		return msg;
	}
	
	
	/**
	* @Description: 根据value码获取对应的ResponseCode
	* @param respondValue
	* @return ResponseCode
	 */
	public static final ResponseCode getRespondCode(int respondValue){
		// Linear scan in declaration order; for example, 20203 returns ERROR_SEND_MESSAGE_PARAMS.
		for(ResponseCode code:ResponseCode.values()){
			if(respondValue==code.getValue())
				return code;
		}
		// An unknown value maps to null, so callers treat it as an error.
		return null;
	}
	
	/**
	* @Description: 通过code获取Response响应数据的说明
	* @param code
	* @return String
	 */
	public static final String getResponseMsgByCode(ResponseCode code){
		// Only the first eleven constants, SUCCESS through ERROR_SDK_PARAMS_NULL, have a branch.
		// Later ones, such as ERROR_SDK_NO_LOGIN, fall through to the generic text.
		if(code == SUCCESS)
			return "成功";
		if(code == ERROR_AUTH_PARAMS)
			return "验证参数错误";
		if(code == ERROR_HANDSHAKE_PARAMS)
			return "心跳参数错误";
		if(code == ERROR_SEND_MESSAGE_PARAMS)
			return "发送消息参数错误";
		if(code == ERROR_UNKNOWN_PACKAGE_TYPE)
			return "未知的包类型";
		if(code == ERROR_AUTH_INIT)
			return "进行该操作前先进行auth操作";
		if(code == ERROR_AUTH_INIT_REDIS)
			return "auth阶段初始化app时获取redis错误";
		if(code == ERROR_AUTH_PARAMS_NULL)
			return "auth传入的参数有空值";
		if(code == ERROR_SDK_CONNECT_ERROR)
			return "连接失败";
		if(code == ERROR_SDK_AUTH_ERROR)
			return "auth验证错误";
		if(code == ERROR_SDK_PARAMS_NULL)
			return "参数为空";
		// Concatenating an enum uses its toString, which is the constant name, so
		// ERROR_SDK_NO_LOGIN yields text ending in ERROR_SDK_NO_LOGIN. A null argument yields text
		// ending in null.
		return "其他错误，错误代码："+code;
	}
}
