package com.ralvalor.csIntegrate.prs.packet;

import com.ralvalor.csagent.agentCore.packet.Packet;

/**
 * Common base for the sync packets; both sync listeners accept any subclass in isReceive.
 */
public class ConfigSyncPacket extends Packet {
}
