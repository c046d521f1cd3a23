/*
 * Wizard action that carries a single link string.
 */
package app.onboarding

import app.util2.WizardAction

internal data class RemoteRepository(val link: String) : WizardAction()
