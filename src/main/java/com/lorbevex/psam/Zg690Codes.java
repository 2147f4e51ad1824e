package com.lorbevex.psam;

//Status code value
public final class Zg690Codes {

    public static final byte MOD_SYS = 0x00;
    public  static final byte MOD_IC = 0x03;
    public  static final byte MOD_PIC = 0x05;

    public static final byte SYS_VERSION = 0x00;
    public static final byte SYS_SET_BAUD = 0x01;
    public static final byte SYS_CHK_BAUD = 0x02;
    public static final byte SYS_BEEP = 0x03;

    public static final byte IC_DETECT = 0x01;
    public static final byte IC_RESET = 0x02;
    public static final byte IC_CLOSE = 0x03;
    public static final byte IC_COMMAND = 0x04;

    public static final byte PIC_OPEN = 0x01;
    public static final byte PIC_CLOSE = 0x02;
    public static final byte PIC_CHECK = 0x03;
    public static final byte PIC_RESET = 0x04;
    public static final byte PIC_COMMAND = 0x05;
    public static final byte PIC_REMOVE = 0x06;
    public static final byte PIC_HALT = 0x07;
    public static final byte PIC_M1_AUTH = 0x08;
    public static final byte PIC_M1_READ = 0x09;
    public static final byte PIC_M1_WRITE = 0x0A;
    public static final byte PIC_M1_VALUE = 0x0B;

    public static final byte SLOT_USER = 0x00;
    public static final byte SLOT_SAM1 = 0x01;
    public static final byte SLOT_SAM2 = 0x02;
    public static final byte SLOT_SAM3 = 0x03;
    public static final byte SLOT_SAM4 = 0x04;

    public static final byte VOL_5V = 0x01;
    public static final byte VOL_3V = 0x02;
    public static final byte VOL_1V8 = 0x03;

    //Result code
    public static final int ST_OK = 0;
    public static final int ST_BAD_PARAM = 1;
    public static final int ST_BAUD_NOMATCH = 2; //波特率不匹配

    /** <p>非接触卡</p> <p>寻卡无卡，感应区无卡</p> */
    public static final int ST_PICC_NO_CARD = 0x008F;
    /** <p>IC卡</p><p>Parameter of the card number is wrong</p><p>卡座通道号错误</p> */
    public static final int ST_IC_SLOT_ERR = 0x0030;
    /** <p>IC卡</p><p>No Card</p><p>卡片状态不符</p> */
    public static final int ST_IC_NO_CARD = 0x0031;
    /** <p>IC卡</p><p>Reset Card error</p><p>复位错误</p> */
    public static final int ST_IC_RESET_FAIL = 0x0032;
    /** <p>IC卡</p><p>Power voltage chips are not compliant</p><p>卡电压不合法</p> */
    public static final int ST_IC_VOL_ERR = 0x0033;
    /** <p>IC卡</p><p>Chips communication timeout</p><p>发送数据无应答/数据未处理完</p> */
    public static final int ST_IC_TIMEOUT = 0x0034;
    /** <p>IC卡</p><p>Chips on the communication parity error, Unmatched, LRC, OPC parity error, etc.</p><p>卡片通讯数据错，如 LRC, OPC, 协议错等 </p> */
    public static final int ST_IC_PARITY = 0x0035;
    /** <p>IC卡</p><p>Command APDU data is too long to send</p><p>发送数据太长(LC)</p> */
    public static final int ST_IC_LC_TOOLONG = 0x0036;
    /** <p>IC卡</p><p>Card no reset</p><p>没有复位卡片</p> */
    public static final int ST_IC_NO_RESET = 0x0037;

    private Zg690Codes() {
    }

    /**
     * Get status message
     * <p>获取操作结果状态码的详细描述</p>
     * @param code value
     * @return details message
     */
    public static String desc(int code){
        switch (code){
            case ST_OK: //0
                return "成功";
            case ST_BAD_PARAM:
                return "参数错误";
            case ST_BAUD_NOMATCH:
                return "波特率不匹配";
            case ST_PICC_NO_CARD: //非接触卡无卡或没有寻到卡
                return "非接触寻卡无卡/感应区无卡";
            case ST_IC_SLOT_ERR: //卡座通道号错误
                return "卡座通道号错误";
            case ST_IC_NO_CARD: //IC卡无卡或卡片不匹配
                return "卡片状态不符";
            case ST_IC_RESET_FAIL: //卡复位失败
                return "复位错误";
            case ST_IC_VOL_ERR: //卡电压错误
                return "卡电压不合法";
            case ST_IC_TIMEOUT: //卡通信超时
                return "发送数据无应答/数据未处理完";
            case ST_IC_PARITY: //卡片数据通信错误
                return "卡片通讯数据错，如 LRC, OPC, 协议错等";
            case ST_IC_LC_TOOLONG: //发送数据长度太长
                return "发送数据太长(LC)";
            case ST_IC_NO_RESET: //没有复位卡片
                return "没有复位卡片";
        }

        String des = "未知状态码(0x";
        des += Integer.toHexString(code).toUpperCase();
        if(code>=0x0030 && code <=0x006F){
            des += ")";
        }else if(code>=0x0070 && code <=0x009F){
            des += "), 常见为感应区无卡/未寻到卡";
        }else{
            des += ")";
        }
        return des;
    }

}
