/*
 * Holds one private string constant naming a command that closes the heartbeat.
 */
package com.netease.LSMediaCapture;

/**
 * 心跳控制指令
 */
public final class HeartbeatCommands {

    private final String closeHeartbeatCommand = "lsSendCloseHeartbeat"; // 用于关闭心跳包

}
