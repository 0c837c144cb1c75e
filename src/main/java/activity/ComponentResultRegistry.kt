package activity

import result.ResultRegistry

/** The result registry of a component activity. */
class ComponentResultRegistry : ResultRegistry()
