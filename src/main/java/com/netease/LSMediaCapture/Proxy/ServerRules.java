package com.netease.LSMediaCapture.Proxy;

/**
 * Holds the SDK settings GSLB returns, filled by SdkParam.parseServerRules.
 */
public final class ServerRules { //gslb下发的sdk参数
    public int uploadLog = 0;
    public boolean speedTest = false;
    public boolean resSwitch = false;
    public boolean inBlackList;
    public String cmds;
    public int qosType;
}
