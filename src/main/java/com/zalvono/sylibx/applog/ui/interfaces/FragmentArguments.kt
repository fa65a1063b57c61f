package com.zalvono.sylibx.applog.ui.interfaces

/**
 * Marks the argument object of a fragment. Implementations must also be Serializable, because
 * toBundle stores the whole object under the key "arguments".
 */
interface FragmentArguments
