package com.CalreZa.KLNEKit.TUN.Packet;

import kotlin.jvm.functions.Function1;

import java.util.Map;
import java.util.Objects;

/** Lambda filter over fragment reassembler entries; kind 0=IPv4, otherwise IPv6 */
public final class FragmentReassemblyFilter implements Function1 {
   public final int kind;
   public final Object key;
   public final Object reassembler;
   public FragmentReassemblyFilter(Object key, int kind, Object reassembler) {
      this.kind = kind; this.key = key; this.reassembler = reassembler;
   }
   @Override public final Object invoke(Object o) {
      Map.Entry state = (Map.Entry) o;
      // key and reassembler must be the IPv4 types when kind is 0 and key the IPv6 type otherwise. A
      // mismatch throws ClassCastException at invoke. IPv4 keeps entries other than key, and key
      // itself once it is the last entry; IPv6 is the filterNot test, true only for key.
      switch (this.kind) {
         case 0: return !Objects.equals(state.getKey(), (KLIPv4FragmentReassembler.FragmentKey) this.key) || ((KLIPv4FragmentReassembler) this.reassembler).getEntryCountForTesting$KLNEKit_Kotlin() <= 1;
         default: return Objects.equals(state.getKey(), (KLIPv6FragmentReassembler.FragmentKey) this.key);
      }
   }
}
