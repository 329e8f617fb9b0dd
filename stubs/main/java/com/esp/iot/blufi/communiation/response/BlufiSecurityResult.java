// Stand-in for Espressif's BlufiSecurityResult, which no registry serves (see README).
package com.esp.iot.blufi.communiation.response;

public enum BlufiSecurityResult {
    RECV_PV_FAILED,
    POST_PGK_FAILED,
    POST_SET_MODE_FAILED,
    CHECK_FAILED
}
