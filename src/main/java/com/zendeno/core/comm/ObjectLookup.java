package com.zendeno.core.comm;

import com.zendeno.core.data.ThreadGroupInfo;

public interface ObjectLookup {
    ThreadGroupInfo lookupById(long id);
}
