/*
 * Resolves a numeric id to its ThreadGroupInfo through a single lookup method.
 */
package com.zendeno.core.comm;

import com.zendeno.core.analysis.ThreadGroupInfo;

public interface ObjectLookup {
    ThreadGroupInfo lookupById(long id);
}
