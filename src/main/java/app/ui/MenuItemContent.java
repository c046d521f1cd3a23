/*
 * Provides thirty shared, immutable callbacks, one for each index from 0 to 29, each drawing a
 * single menu or label element when invoked with a Composer and a Number flag word. invoke
 * switches on index, and every branch first applies the same skip test: flags whose low two bits
 * equal 2, together with a true composer.C(), lead to composer.T() and nothing drawn. Most
 * branches show one string resource through v5_2.b. Two show the back icon and label through
 * u1_2.b, one shows the about drawable, one delegates to ManualScreen and the last to
 * ScaffoldComposables.
 */
package app.ui;

import com.calreza.chute.R;
import app.ui3.BackIcon;
import script.expr.d;
import update.g_2;
import di.Function2;
import n1.n_2;
import oh.Unit;
import r0.a1_2;
import r0.u1_2;
import r0.v5_2;
import r0.y0_2;
import spinner.ScaffoldComposables;
import u0.Composer;

public final class MenuItemContent implements Function2 {
    /**
     * Index 0 and the instances at 5, 15, 21 and 23 draw nothing in any case; they only run the
     * skip test.
     */
    public static final MenuItemContent spacer = new MenuItemContent(0);
  /**
   * Indices 1 to 3 show control-panel texts: search policies, web UI and purge DNS cache.
   */
  public static final MenuItemContent searchPoliciesItem = new MenuItemContent(1);
  public static final MenuItemContent webUiItem = new MenuItemContent(2);
  public static final MenuItemContent purgeDnsCacheItem = new MenuItemContent(3);
  public static final MenuItemContent backItem = new MenuItemContent(4);
  public static final MenuItemContent divider = new MenuItemContent(5);
  public static final MenuItemContent geoIpCustomUrlItem = new MenuItemContent(6);
  public static final MenuItemContent mailItem = new MenuItemContent(7);
  public static final MenuItemContent invalidKeyItem = new MenuItemContent(8);
  public static final MenuItemContent keyLabelItem = new MenuItemContent(9);
  public static final MenuItemContent licenseMailItem = new MenuItemContent(10);
  public static final MenuItemContent revokeLicenseItem = new MenuItemContent(11);
  public static final MenuItemContent revokeConfirmationItem = new MenuItemContent(12);
  public static final MenuItemContent bindTitleItem = new MenuItemContent(13);
  public static final MenuItemContent bindingStartedItem = new MenuItemContent(14);
  public static final MenuItemContent spacer2 = new MenuItemContent(15);
  public static final MenuItemContent backItem2 = new MenuItemContent(16);
  public static final MenuItemContent aboutItem = new MenuItemContent(17);
  public static final MenuItemContent downloadConfigItem = new MenuItemContent(18);
  public static final MenuItemContent urlItem = new MenuItemContent(19);
  public static final MenuItemContent repositoryUrlItem = new MenuItemContent(20);
  public static final MenuItemContent spacer3 = new MenuItemContent(21);
  public static final MenuItemContent wifiUploadItem = new MenuItemContent(22);
  public static final MenuItemContent spacer4 = new MenuItemContent(23);
  public static final MenuItemContent mainSearchPoliciesItem = new MenuItemContent(24);
  public static final MenuItemContent noticeTitleItem = new MenuItemContent(25);
  public static final MenuItemContent inactiveTitleItem = new MenuItemContent(26);
  public static final MenuItemContent deepLinkImportItem = new MenuItemContent(27);
  public static final MenuItemContent hostItem = new MenuItemContent(28);
  /**
   * scaffoldItem is index 29, the only named instance that reaches the default branch.
   */
  public static final MenuItemContent scaffoldItem = new MenuItemContent(29);

    /**
     * The constructor is public and accepts any int. Indices outside 0 to 28, negatives included,
     * take the default branch like scaffoldItem.
     */
    public MenuItemContent(int index) {
      this.index = index;
    }

    /**
     * Read only by invoke and fixed at construction, so each shared instance always produces the
     * same element.
     */
    public final int index;

    @Override // di.Function2
    public final Object invoke(Object composerObj, Object flagsObj) {
      // Each case casts both arguments itself. A first argument that is not a Composer, or a
      // second that is not a Number, throws ClassCastException before the skip test.
      switch (this.index) {
        case 0 /* spacer */: {
          Composer composer = (Composer)composerObj;
      int flags = ((Number)flagsObj).intValue();
      // Flags 2 or 6 (low bits 2) with composer.C() true call T(). Any other flags fall through,
      // and this case still returns Unit.a with nothing drawn.
      if ((flags & 3) == 2 && composer.C()) {
         composer.T();
      }

          // Returned on both paths, so callers see the same value whether or not T() ran.
          return Unit.a;
        }
        case 1 /* searchPoliciesItem */: {
          Composer composer = (Composer)composerObj;
      int flags = ((Number)flagsObj).intValue();
      if ((flags & 3) == 2 && composer.C()) {
         composer.T();
      } else {
         // The text comes from g_2.c with the resource id and this composer. The remaining v5_2.b
         // arguments are zeros, nulls or false, with 131070 as the last mask, and every text case
         // below uses this same call shape.
         v5_2.b(g_2.c(R.string.cp_search_policies, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070);
      }

          return Unit.a;
        }
        case 2 /* webUiItem */: {
          Composer composer = (Composer)composerObj;
      int flags = ((Number)flagsObj).intValue();
      if ((flags & 3) == 2 && composer.C()) {
         composer.T();
      } else {
         v5_2.b(g_2.c(R.string.cp_web_ui, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070);
      }

          return Unit.a;
        }
        case 3 /* purgeDnsCacheItem */: {
          Composer composer = (Composer)composerObj;
      int flags = ((Number)flagsObj).intValue();
      if ((flags & 3) == 2 && composer.C()) {
         composer.T();
      } else {
         // Text cases differ only in the resource id, so changing the call shape means editing
         // each case separately.
         v5_2.b(g_2.c(R.string.cp_purge_dns_cache, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070);
      }

          return Unit.a;
        }
        case 4 /* backItem */: {
          Composer composer = (Composer)composerObj;
      int flags = ((Number)flagsObj).intValue();
      if ((flags & 3) == 2 && composer.C()) {
         composer.T();
      } else {
         // Shows BackIcon.b() labelled with R.string.set_back, passing the o field of the y0_2
         // obtained from composer.j(a1_2.a).
         u1_2.b(BackIcon.b(), g_2.c(R.string.set_back, composer), null, ((y0_2)composer.j(a1_2.a)).o, composer, 0, 4);
      }

          return Unit.a;
        }
        case 5 /* divider */: {
          Composer composer = (Composer)composerObj;
      int flags = ((Number)flagsObj).intValue();
      // Index 5 is named divider but, like the spacers, draws nothing when not skipped.
      if ((flags & 3) == 2 && composer.C()) {
         composer.T();
      }

          return Unit.a;
        }
        case 6 /* geoIpCustomUrlItem */: {
          Composer composer = (Composer)composerObj;
      int flags = ((Number)flagsObj).intValue();
      if ((flags & 3) == 2 && composer.C()) {
         composer.T();
      } else {
         v5_2.b(g_2.c(R.string.geoip_custom_url_label, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070);
      }

          return Unit.a;
        }
        case 7 /* mailItem */: {
          Composer composer = (Composer)composerObj;
      int flags = ((Number)flagsObj).intValue();
      if ((flags & 3) == 2 && composer.C()) {
         composer.T();
      } else {
         // Index 7 and index 10 both show R.string.lic_mail_label, so mailItem and licenseMailItem
         // produce the same output.
         v5_2.b(g_2.c(R.string.lic_mail_label, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070);
      }

          return Unit.a;
        }
        case 8 /* invalidKeyItem */: {
          Composer composer = (Composer)composerObj;
      int flags = ((Number)flagsObj).intValue();
      if ((flags & 3) == 2 && composer.C()) {
         composer.T();
      } else {
         // Shows the invalid-key text whenever the case is not skipped; no key state is read here.
         v5_2.b(g_2.c(R.string.lic_invalid_key, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070);
      }

          return Unit.a;
        }
        // Indices 9 through 14 are license labels: key label, mail label, revoke, revoke
        // confirmation, bind title and binding started. Each is plain text with no action attached
        // in this class.
        case 9 /* keyLabelItem */: {
          Composer composer = (Composer)composerObj;
      int flags = ((Number)flagsObj).intValue();
      if ((flags & 3) == 2 && composer.C()) {
         composer.T();
      } else {
         v5_2.b(g_2.c(R.string.lic_key_label, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070);
      }

          return Unit.a;
        }
        case 10 /* licenseMailItem */: {
          Composer composer = (Composer)composerObj;
      int flags = ((Number)flagsObj).intValue();
      if ((flags & 3) == 2 && composer.C()) {
         composer.T();
      } else {
         v5_2.b(g_2.c(R.string.lic_mail_label, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070);
      }

          return Unit.a;
        }
        case 11 /* revokeLicenseItem */: {
          Composer composer = (Composer)composerObj;
      int flags = ((Number)flagsObj).intValue();
      if ((flags & 3) == 2 && composer.C()) {
         composer.T();
      } else {
         v5_2.b(g_2.c(R.string.lic_revoke_license, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070);
      }

          return Unit.a;
        }
        case 12 /* revokeConfirmationItem */: {
          Composer composer = (Composer)composerObj;
      int flags = ((Number)flagsObj).intValue();
      if ((flags & 3) == 2 && composer.C()) {
         composer.T();
      } else {
         v5_2.b(g_2.c(R.string.lic_revoke_confirmation, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070);
      }

          return Unit.a;
        }
        case 13 /* bindTitleItem */: {
          Composer composer = (Composer)composerObj;
      int flags = ((Number)flagsObj).intValue();
      if ((flags & 3) == 2 && composer.C()) {
         composer.T();
      } else {
         v5_2.b(g_2.c(R.string.lic_bind_title, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070);
      }

          return Unit.a;
        }
        case 14 /* bindingStartedItem */: {
          Composer composer = (Composer)composerObj;
      int flags = ((Number)flagsObj).intValue();
      if ((flags & 3) == 2 && composer.C()) {
         composer.T();
      } else {
         v5_2.b(g_2.c(R.string.lic_binding_started, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070);
      }

          return Unit.a;
        }
        // Second blank entry; it behaves exactly like index 0.
        case 15 /* spacer2 */: {
          Composer composer = (Composer)composerObj;
      int flags = ((Number)flagsObj).intValue();
      if ((flags & 3) == 2 && composer.C()) {
         composer.T();
      }

          return Unit.a;
        }
        // Index 16 duplicates index 4 exactly: back icon, set_back label and the same value read
        // through composer.j(a1_2.a).
        case 16 /* backItem2 */: {
          Composer composer = (Composer)composerObj;
      int flags = ((Number)flagsObj).intValue();
      if ((flags & 3) == 2 && composer.C()) {
         composer.T();
      } else {
         u1_2.b(BackIcon.b(), g_2.c(R.string.set_back, composer), null, ((y0_2)composer.j(a1_2.a)).o, composer, 0, 4);
      }

          return Unit.a;
        }
        case 17 /* aboutItem */: {
          Composer composer = (Composer)composerObj;
      int flags = ((Number)flagsObj).intValue();
      if ((flags & 3) == 2 && composer.C()) {
         composer.T();
      } else {
         // Unlike the text cases, this loads R.drawable.button_about through d.b with this
         // composer. It then passes that drawable, the main_about string as label, n_2.d_2 and
         // 3072 to u1_2.a.
         u1_2.a(d.b(R.drawable.button_about, 0, composer), g_2.c(R.string.main_about, composer), null, n_2.d_2, composer, 3072, 4);
      }

          return Unit.a;
        }
        // Indices 18 to 20 are the download-configuration title, URL and repository URL labels,
        // each drawn through the shared v5_2.b text call.
        case 18 /* downloadConfigItem */: {
          Composer composer = (Composer)composerObj;
      int flags = ((Number)flagsObj).intValue();
      if ((flags & 3) == 2 && composer.C()) {
         composer.T();
      } else {
         v5_2.b(g_2.c(R.string.main_download_configuration_title, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070);
      }

          return Unit.a;
        }
        case 19 /* urlItem */: {
          Composer composer = (Composer)composerObj;
      int flags = ((Number)flagsObj).intValue();
      if ((flags & 3) == 2 && composer.C()) {
         composer.T();
      } else {
         v5_2.b(g_2.c(R.string.main_url, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070);
      }

          return Unit.a;
        }
        case 20 /* repositoryUrlItem */: {
          Composer composer = (Composer)composerObj;
      int flags = ((Number)flagsObj).intValue();
      if ((flags & 3) == 2 && composer.C()) {
         composer.T();
      } else {
         v5_2.b(g_2.c(R.string.main_repository_url, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070);
      }

          return Unit.a;
        }
        // Indices 21 and 23 are further blank entries between the text items.
        case 21 /* spacer3 */: {
          Composer composer = (Composer)composerObj;
      int flags = ((Number)flagsObj).intValue();
      if ((flags & 3) == 2 && composer.C()) {
         composer.T();
      }

          return Unit.a;
        }
        // Index 22 (Wi-Fi upload title) and index 24 are text-only like the rest. Index 24 uses
        // main_search_policies, a different resource from the cp_search_policies used by index 1.
        case 22 /* wifiUploadItem */: {
          Composer composer = (Composer)composerObj;
      int flags = ((Number)flagsObj).intValue();
      if ((flags & 3) == 2 && composer.C()) {
         composer.T();
      } else {
         v5_2.b(g_2.c(R.string.main_wifi_upload_title, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070);
      }

          return Unit.a;
        }
        case 23 /* spacer4 */: {
          Composer composer = (Composer)composerObj;
      int flags = ((Number)flagsObj).intValue();
      if ((flags & 3) == 2 && composer.C()) {
         composer.T();
      }

          return Unit.a;
        }
        case 24 /* mainSearchPoliciesItem */: {
          Composer composer = (Composer)composerObj;
      int flags = ((Number)flagsObj).intValue();
      if ((flags & 3) == 2 && composer.C()) {
         composer.T();
      } else {
         v5_2.b(g_2.c(R.string.main_search_policies, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070);
      }

          return Unit.a;
        }
        // Indices 25 and 26 show the license notice and inactive titles.
        case 25 /* noticeTitleItem */: {
          Composer composer = (Composer)composerObj;
      int flags = ((Number)flagsObj).intValue();
      if ((flags & 3) == 2 && composer.C()) {
         composer.T();
      } else {
         v5_2.b(g_2.c(R.string.lic_notice_title, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070);
      }

          return Unit.a;
        }
        case 26 /* inactiveTitleItem */: {
          Composer composer = (Composer)composerObj;
      int flags = ((Number)flagsObj).intValue();
      if ((flags & 3) == 2 && composer.C()) {
         composer.T();
      } else {
         v5_2.b(g_2.c(R.string.lic_inactive_title, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070);
      }

          return Unit.a;
        }
        // Index 27 is the last plain-text case and shows the deep-link import title.
        case 27 /* deepLinkImportItem */: {
          Composer composer = (Composer)composerObj;
      int flags = ((Number)flagsObj).intValue();
      if ((flags & 3) == 2 && composer.C()) {
         composer.T();
      } else {
         v5_2.b(g_2.c(R.string.main_deep_link_import_title, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070);
      }

          return Unit.a;
        }
        case 28 /* hostItem */: {
          Composer composer = (Composer)composerObj;
      int flags = ((Number)flagsObj).intValue();
      if ((flags & 3) == 2 && composer.C()) {
         composer.T();
      } else {
         // Index 28 hands off to ManualScreen.ScreenContent with a first argument of 0 and this
         // composer; nothing else is drawn in this branch.
         ManualScreen.ScreenContent(0, composer);
      }

          return Unit.a;
        }
        // Reached for index 29 and for any index outside 0 to 28. It passes
        // DefaultComposables.kindOne with 6 to ScaffoldComposables.a.
        default /* scaffoldItem */: {
          Composer composer = (Composer)composerObj;
      int flags = ((Number)flagsObj).intValue();
      if ((flags & 3) == 2 && composer.C()) {
         composer.T();
      } else {
         ScaffoldComposables.a(DefaultComposables.kindOne, composer, 6);
      }

          return Unit.a;
        }
      }
    }
}
