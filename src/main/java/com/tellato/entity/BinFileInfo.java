/*
 * Holds six hardware and firmware description strings with plain accessors, and declares native
 * calls for firmware lookup, check and update that the sdi2jni library backs. The library loads in
 * the static initializer when the class is first initialized, so it is in place before any native
 * method runs.
 */
package com.tellato.entity;

public class BinFileInfo {
    /**
     * Check result codes numbered 0 through 6, where 0 means success.
     */
    public static final int SDI_CHKFW_SUCCESS = 0;
    public static final int SDI_CHKFW_FILE_NOTEXIST = 1;
    public static final int SDI_CHKFW_FILE_INVALID = 2;
    public static final int SDI_CHKFW_OLDER_THAN_CURRENT = 3;
    public static final int SDI_CHKFW_NOT_MATCHTYPE = 4;
    public static final int SDI_CHKFW_OTHER_ERROR = 5;
    public static final int SDI_CHKFW_SAME_WITH_CURRENT = 6;
    
    
    String hwmodel ;
    String ddrsize ;
    String spisize ;
    String nandsize ;
    String cpu ;
    String firmwareVer ;
    public String getCpu() {
        return cpu;
    }
    public String getDdrsize() {
        return ddrsize;
    }
    public String getFirmwareVer() {
        return firmwareVer;
    }
    public String getHwmodel() {
        return hwmodel;
    }
    public String getNandsize() {
        return nandsize;
    }
    public String getSpisize() {
        return spisize;
    }
    public void setCpu(String cpu) {
        this.cpu = cpu;
    }
    public void setDdrsize(String ddrsize) {
        this.ddrsize = ddrsize;
    }
    public void setFirmwareVer(String firmwareVer) {
        this.firmwareVer = firmwareVer;
    }
    public void setHwmodel(String hwmodel) {
        this.hwmodel = hwmodel;
    }
    public void setNandsize(String nandsize) {
        this.nandsize = nandsize;
    }
    public void setSpisize(String spisize) {
        this.spisize = spisize;
    }
    
    /**
     * These native methods are instance methods, so a caller needs a BinFileInfo object even to
     * get another one back.
     */
    public native BinFileInfo getFileInfoByFilePath(String filePath);
    public native int checkFirmWare(String filePath);
    public native int updateFirmWare(String filePath);
    public native BinFileInfo gainSysInfomation(String systeminfo);
    static{
        System.loadLibrary("sdi2jni");
    }
}
