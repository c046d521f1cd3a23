/*
 * Defers building a proxy from a share link until invoke is called. Kind 0 calls
 * proxyFromStandardLinkBody; any other kind calls proxyFromStandardLink, both with the stored
 * link, name and port.
 */
package com.CalreZa.KLNEKit.Configurations.Import;

// Builds a proxy from a share link, chosen by kind.
public final class ShareLinkSupplier implements ci.a_2 {
   public final String link;
   public final String name;
   public final KLShareLinkImporter.LinkPort port;
   public final int kind;

   public ShareLinkSupplier(final String link, final String name, final KLShareLinkImporter.LinkPort port, final int kind) {
      this.kind = kind;
      this.link = link;
      this.name = name;
      this.port = port;
   }

   @Override
   public final Object invoke() {
      // Nothing is computed at construction, so each invoke calls the importer again.
      Object result;
      switch (this.kind) {
         case 0:
            result = KLShareLinkImporter.proxyFromStandardLinkBody(this.link, this.name, this.port);
            break;
         default:
            result = KLShareLinkImporter.proxyFromStandardLink(this.link, this.name, this.port);
      }

      return result;
   }
}
