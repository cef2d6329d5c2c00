package com.ralvalor.csIntegrate.prs.bean;

import com.ralvalor.csIntegrate.prs.entity.AccessLog;

/**
 * Adds no members to AccessLog; it is the type queued and inserted as a log row.
 */
public class AccessLogBean extends AccessLog {
}
