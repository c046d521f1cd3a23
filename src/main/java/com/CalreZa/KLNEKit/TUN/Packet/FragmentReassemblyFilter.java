package com.CalreZa.KLNEKit.TUN.Packet;

import kotlin.jvm.functions.Function1;

import java.util.Map;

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
      // key and reassembler must be the IPv4 types when kind is 0 and the IPv6 types otherwise. A
      // mismatch throws ClassCastException at invoke.
      switch (this.kind) {
         case 0: return KLIPv4FragmentReassembler.lambda$0((KLIPv4FragmentReassembler.FragmentKey) this.key, (KLIPv4FragmentReassembler) this.reassembler, state);
         default: return KLIPv6FragmentReassembler.lambda$0((KLIPv6FragmentReassembler.FragmentKey) this.key, (KLIPv6FragmentReassembler) this.reassembler, state);
      }
   }
}
