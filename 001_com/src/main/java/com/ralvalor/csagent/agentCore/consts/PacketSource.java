package com.ralvalor.csagent.agentCore.consts;

/**
 * Only two origins exist, so any packet not from Frontend is from Backend.
 */
public enum PacketSource {
    // 前端数据
    Frontend,

    // 后端数据
    Backend
}
