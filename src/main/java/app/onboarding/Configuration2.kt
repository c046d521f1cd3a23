/*
 * Wizard action that wraps a single ConfigAction value.
 */
package app.onboarding

import app.config.ConfigAction
import app.util2.WizardAction

internal data class Configuration(val action: ConfigAction) : WizardAction()
