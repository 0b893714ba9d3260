package com.ralvalor.ngn.model;

/**
 * 内部自定义协议指令，以应对解决各种特殊情况
 */
public class RemoteCommand {
    /***收到这信令的端请将当前发送音频给切换成音频通道*/
    public static final int COMMAND_CHANGE_2_AUDIO = 1001;

    /**
     * 自动无网尝试重连功能，此协议为题目通知对方自己的状态已无法正常进行交互操作
     * 如远端反馈此指令，表示对方已无法正常使用你给他发送的指令，请进行无网通道
     * 连接操作。
     * */
    public static final int COMMAND_NOTIFY_MY_NET_WORK_STATE = 1002;

    //指令定义字段，通常都放在message里，Key为此，value随指令不变，若无则为空
    public static final String COMMAND_ID = "command_id";

}
