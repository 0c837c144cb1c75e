package contract

/** Holds a parsed result until it is dispatched. */
class RegistryHolder(@JvmField val value: Any?)
