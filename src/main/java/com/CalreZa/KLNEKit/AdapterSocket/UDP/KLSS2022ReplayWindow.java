/*
 * Replay check per packet ID: last is the highest ID accepted and bit n of window marks ID last
 * minus n as seen, so IDs 64 or more below last are refused.
 */
package com.CalreZa.KLNEKit.AdapterSocket.UDP;

// Sliding 64-bit window for SS2022 packet ID replay protection.
final class KLSS2022ReplayWindow {
   private boolean initialized;
   private long last;
   private long window;

   public KLSS2022ReplayWindow() {
   }

   public final boolean validatePacketID(long packetID) {
      if (this.initialized == false) {
         this.initialized = true;
         this.last = packetID;
         this.window = 1L;
         return true;
      } else {
         long previous = this.last;
         if (packetID > previous) {
            long gap = packetID - previous;
            // Example: last 10, window 0b1; ID 12 gives gap 2, window 0b101; a gap of 64 or more
            // clears the older bits.
            this.window = gap < (long)64 ? this.window << (int)gap | (long)1 : (long)1;
            this.last = packetID;
            return true;
         } else {
            long gap = previous - packetID;
            if (gap >= (long)64) return false;
            long bit = (long)1 << (int)gap;
            // A repeated ID finds its bit already set, including a repeat of last itself, which
            // has gap 0.
            if ((this.window & bit) != (long)0) return false;
            this.window = this.window | bit;
            return true;
         }
      }
   }
}
