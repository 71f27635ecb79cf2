package elnovia.ui.events

import fleet.compose.theme.ActionContextCollector

/** The receiver of event handlers, with the action context that the component collected. */
class HandlerScope(val actionContextCollector: ActionContextCollector)
