/*
 * Holds the integer command codes of the communication protocol as public constants. Low numbers
 * cover status, configuration, traffic, DNS and tunnel actions, and 51 to 55 cover push requests.
 * From 70 upward, blocks of four list, add, remove and clear MitM hosts, header, body, mock and
 * URL rewrite rules, with TUN data and close codes at 101 and 102. The class holds no state; the
 * private constructor and INSTANCE leave one holder object.
 */
package com.CalreZa.KLNEKit.Communication;

public final class KLCOMCommand {
   /**
    * Each four-code block keeps the same order, base list, base+1 add, base+2 remove, base+3
    * clear; for example, BodyRewrite runs from 90 to 93. A new block should follow that pattern.
    */
   public static final int BodyRewriteAdd = 91;
   public static final int BodyRewriteClear = 93;
   public static final int BodyRewriteList = 90;
   public static final int BodyRewriteRemove = 92;
   public static final int ConfigurationModify = 3;
   public static final KLCOMCommand INSTANCE;
   public static final int ConfigurationRequiring = 2;
   public static final int DNS = 13;
   public static final int FactorySelection = 6;
   public static final int HeaderRewriteAdd = 81;
   public static final int HeaderRewriteClear = 83;
   public static final int HeaderRewriteList = 80;
   public static final int HeaderRewriteRemove = 82;
   public static final int KillTunnel = 18;
   public static final int MitM = 11;
   public static final int MitMHostAdd = 71;
   public static final int MitMHostClear = 73;
   public static final int MitMHostList = 70;
   public static final int MitMHostRemove = 72;
   public static final int MockRuleAdd = 105;
   public static final int MockRuleClear = 107;
   public static final int MockRuleList = 104;
   public static final int MockRuleRemove = 106;
   public static final int OutboundModeChange = 4;
   public static final int ProcessImage = 19;
   public static final int PurgeDNS = 16;
   public static final int PushAllTunnel = 53;
   public static final int PushAllUDP = 55;
   public static final int PushDNS = 52;
   public static final int PushTunnel = 51;
   public static final int PushUDPTunnel = 54;
   /**
    * Related codes are not always next to each other. The receive codes are 14, 15 and 22, so look
    * values up by name, not by range.
    */
   public static final int ReceiveDNSPush = 15;
   public static final int ReceiveTunnelPush = 14;
   public static final int ReceiveUDPPush = 22;
   public static final int RecordTraffic = 10;
   public static final int RemoveDNSRecord = 17;
   public static final int RequestData = 20;
   public static final int ResponseData = 21;
   public static final int RunningInfo = 1;
   public static final int SelectFactorySelection = 5;
   /**
    * Every value in this class is distinct. A new command needs an unused number, or it could not
    * be told apart by its code.
    */
   public static final int TUNClosed = 102;
   public static final int TUNData = 101;
   public static final int TrafficInfo = 12;
   public static final int TunnelCurrentList = 7;
   public static final int TunnelRecord = 8;
   public static final int TunnelRecordProcess = 9;
   public static final int URLRewriteAdd = 109;
   public static final int URLRewriteClear = 111;
   public static final int URLRewriteList = 108;
   public static final int URLRewriteRemove = 110;

   private KLCOMCommand() {
   }

   static {
      KLCOMCommand instance = new KLCOMCommand();
      INSTANCE = instance;
   }
}
