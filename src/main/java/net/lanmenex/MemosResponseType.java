/*
 * Concrete TypeToken subclass that fixes JSonResult<MemosWrapperPacket> as its generic type,
 * created by MemosActivity.fetchMemos with that activity as owner.
 */
package net.lanmenex;

import net.lanmenex.common.bean.memo.MemosWrapperPacket;
import net.lanmenex.common.json.JSonResult;

import com.google.gson.reflect.TypeToken;

class MemosResponseType extends TypeToken<JSonResult<MemosWrapperPacket>> {
    final MemosActivity owner;

    MemosResponseType(MemosActivity owner) {
        super();
        this.owner = owner;
    }
}
