package future

typealias PendingFuture = java.util.concurrent.Future<*>
