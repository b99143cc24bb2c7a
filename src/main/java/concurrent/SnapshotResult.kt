package concurrent

typealias SnapshotResult = androidx.concurrent.futures.CallbackToFutureAdapter.Completer<*>
