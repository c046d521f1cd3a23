/*
 * Serves three uses under one two-argument function type. Modes 0 and 1 render a caption or a
 * speed label from a string and a long. Mode 2 applies a status to a proxy provider and returns
 * that call's result.
 */
package app.tunnel;

import app.util2.DashboardUi;
import com.CalreZa.KLNEKit.Configurations.Policy.KLProxyProvider;
import com.CalreZa.KLNEKit.Manager.KLPolicyManager;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class ProxyPolicyLambda implements Function2 {
   public final int mode;
   // A caption string for modes 0 and 1, the proxy provider for mode 2
   public final Object value;
   public final long label;

   /**
    * This constructor pairs a string with modes 0 and 1 only; a larger mode would reach the
    * provider cast and throw ClassCastException.
    */
   public ProxyPolicyLambda(int changed, int mode, long label, String value) {
      this.mode = mode;
      this.value = value;
      this.label = label;
   }

   /**
    * The only constructor that gives mode 2 with a provider in value.
    */
   public ProxyPolicyLambda(KLProxyProvider value, long label) {
      this.mode = 2;
      this.value = value;
      this.label = label;
   }

   @Override
   public Object invoke(Object first, Object second) {
      switch(this.mode) {
      case 0:
         String caption = (String)this.value;
         u0.p_2 captionComposer = (u0.p_2)first;
         ((Number)second).intValue();
         DashboardUi.coloredCaption(caption, this.label, captionComposer, u0.b_2.C(1));
         return Unit.INSTANCE;
      case 1:
         String speedText = (String)this.value;
         u0.p_2 speedComposer = (u0.p_2)first;
         ((Number)second).intValue();
         SpeedGraphics.drawSpeedLabel(speedText, this.label, speedComposer, u0.b_2.C(49));
         return Unit.INSTANCE;
      default:
         KLProxyProvider provider = (KLProxyProvider)this.value;
         // In mode 2 the two arguments are a Boolean and a String rather than a composer and
         // changed bits, and the result is whatever applyProviderStatus returns instead of Unit.
         boolean enabled = ((Boolean)first).booleanValue();
         String status = (String)second;
         return KLPolicyManager.applyProviderStatus(provider, this.label, enabled, status);
      }
   }
}
