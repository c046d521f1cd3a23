/*
 * Lays out the rule editor as a column of section cards and has two helpers: one picks a list
 * wrapper by the list's runtime type, and one formats a plural string resource. RuleEditorContent
 * passes the draft, document and callbacks into each card's body. It inverts readOnly once into
 * enabled for the cards that take it.
 */
package app.ui3

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import app.chute.core.ChuteConfigurationDocument
import app.config.StructuredConfigDraft
import app.proxy.editor.FormComponents
import app.proxy.editor.ProfileSections
import app.proxy.editor.RuleSectionLambda
import app.proxy.editor.SettingsSectionContent
import app.ui2.DialogComponents
import com.calreza.chute.R
import update.UpdateUtils
import java.util.RandomAccess
import pa.RandomAccessWrappedList
import pa.ReversibleList
import pa.WrappedList

object RuleEditorScreens {

  /**
   * The checks run in order, so a ReversibleList yields its reverse view and a WrappedList is
   * unwrapped even if it also implements RandomAccess. Any other RandomAccess list gets the
   * random-access wrapper, and the remaining lists get the plain one.
   */
  fun wrapAsList(list: List<Any?>): List<Any?> {
    return when (list) {
      is ReversibleList<*> -> list.reverseView()
      is WrappedList<*> -> list.wrapped
      is RandomAccess -> RandomAccessWrappedList(list)
      else -> WrappedList(list)
    }
  }

  @Composable
  fun RuleEditorContent(
    document: ChuteConfigurationDocument?,
    draft: StructuredConfigDraft,
    fileName: String,
    onFileNameChange: (String) -> Unit,
    textMode: Boolean,
    readOnly: Boolean,
    onTextMode: () -> Unit,
    onOpen: (String) -> Unit,
  ) {
    // Only the rule, MITM and other cards receive this flag; the basic card and the three
    // ProfileSections cards are built without it.
    val enabled = !readOnly
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
      // The basic card is the only one built with expandable set to false.
      FormComponents.SectionCard(
        title = UpdateUtils.getStringRes(R.string.el_section_basic),
        expandable = false,
      ) {
        SettingsSectionContent(
          textMode,
          fileName,
          onFileNameChange,
          onTextMode,
          document,
          0,
        )
      }
      FormComponents.SectionCard(
        title = UpdateUtils.getStringRes(R.string.el_screen_general),
        expandable = true,
      ) {
        ProfileSections(13, onOpen, draft)
      }
      FormComponents.SectionCard(
        title = UpdateUtils.getStringRes(R.string.el_screen_policy),
        expandable = true,
      ) {
        ProfileSections(14, onOpen, draft)
      }
      FormComponents.SectionCard(
        title = UpdateUtils.getStringRes(R.string.el_screen_rule),
        expandable = true,
      ) {
        RuleSectionLambda(draft, onOpen, enabled)
      }
      FormComponents.SectionCard(
        title = UpdateUtils.getStringRes(R.string.el_screen_mitm),
        expandable = true,
      ) {
        RuleSectionLambda(draft, enabled, onOpen, 1)
      }
      FormComponents.SectionCard(
        title = UpdateUtils.getStringRes(R.string.el_screen_tailscale),
        expandable = true,
      ) {
        ProfileSections(15, onOpen, draft)
      }
      FormComponents.SectionCard(
        title = UpdateUtils.getStringRes(R.string.el_section_other),
        expandable = true,
      ) {
        RuleSectionLambda(draft, enabled, onOpen, 2)
      }
    }
  }

  @Composable
  fun getPluralString(count: Int, resId: Int): String {
    // count serves both as the quantity that selects the plural form and as the format argument,
    // so for count 3 a form such as "%d rules" reads "3 rules".
    val quantityString = DialogComponents.getLocalResources().getQuantityString(resId, count, count)
    return quantityString
  }
}
