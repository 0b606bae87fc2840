package net.lanmenex;

import net.lanmenex.common.bean.memo.MemosWrapperPacket;
import net.lanmenex.common.json.JSonResult;

import d3.a_2;

/**
 * Fixes the response type to JSonResult<MemosWrapperPacket> for the memo request.
 */
class MemosResponseType extends a_2<JSonResult<MemosWrapperPacket>> {
    final MemosActivity owner;

    MemosResponseType(MemosActivity owner) {
        super();
        this.owner = owner;
    }
}
