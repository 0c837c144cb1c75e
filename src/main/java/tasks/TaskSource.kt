package tasks

import concurrent.ResultCompleter

/** The completion that a remote call reports to. */
typealias TaskSource = ResultCompleter
