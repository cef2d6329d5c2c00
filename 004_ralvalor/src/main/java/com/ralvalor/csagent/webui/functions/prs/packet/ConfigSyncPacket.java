/*
 * Common parent type shared by the update-time and config-list sync packets.
 */
package com.ralvalor.csagent.webui.functions.prs.packet;

import com.ralvalor.csagent.engine.packet.Packet;

public class ConfigSyncPacket extends Packet {
}
