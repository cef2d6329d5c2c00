package com.ralvalor.csIntegrate.prs.entity;

import java.util.Date;

/**
 * Row of T_CS_ACCESS_LOG. Property names must stay equal to the named parameters in
 * AccessLogDao.storeToDb.
 */
public class AccessLog {
	
    private String id;

    private String agentServiceId;

    private String accessUserType;

    private String accessUser;

    private String destAddress;

    /**
     * Stored in IS_SUCCESS as a byte flag.
     */
    private Byte isSuccess;

    private Integer networkFlow;

    private Integer consumeTime;

    /**
     * Bound to ACCESS_TIMESTAMP through BeanPropertySqlParameterSource.
     */
    private Date accessTimestamp;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAgentServiceId() {
        return agentServiceId;
    }

    public void setAgentServiceId(String agentServiceId) {
        this.agentServiceId = agentServiceId;
    }

    public String getAccessUserType() {
        return accessUserType;
    }

    public void setAccessUserType(String accessUserType) {
        this.accessUserType = accessUserType;
    }

    public String getAccessUser() {
        return accessUser;
    }

    public void setAccessUser(String accessUser) {
        this.accessUser = accessUser;
    }

    public String getDestAddress() {
        return destAddress;
    }

    public void setDestAddress(String destAddress) {
        this.destAddress = destAddress;
    }

    public Byte getIsSuccess() {
        return isSuccess;
    }

    public void setIsSuccess(Byte isSuccess) {
        this.isSuccess = isSuccess;
    }

    public Integer getNetworkFlow() {
        return networkFlow;
    }

    public void setNetworkFlow(Integer networkFlow) {
        this.networkFlow = networkFlow;
    }

    public Integer getConsumeTime() {
        return consumeTime;
    }

    public void setConsumeTime(Integer consumeTime) {
        this.consumeTime = consumeTime;
    }

    public Date getAccessTimestamp() {
        return accessTimestamp;
    }

    public void setAccessTimestamp(Date accessTimestamp) {
        this.accessTimestamp = accessTimestamp;
    }
}
