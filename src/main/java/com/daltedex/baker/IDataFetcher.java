/*
 * Starts an asynchronous fetch from fromVersion that reports back through the given handler.
 */
package com.daltedex.baker;

interface IDataFetcher {
    void fetchPatch(long fromVersion, IFetchHandler fetchHandler);
}
