package app.plan

/** A page of information cards: its title. */
class PlanPage(val titleRes: Int)
