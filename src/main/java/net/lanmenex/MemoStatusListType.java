package net.lanmenex;

import java.util.List;

import d3.a_2;
import net.lanmenex.common.bean.memo.MemoEmployeeStatus;
import net.lanmenex.common.json.JSonResult;

/**
 * Passed to exchangeWithServer for getUnseenMemosInfo; it expects a JSonResult holding a
 * MemoEmployeeStatus list.
 */
class MemoStatusListType extends a_2< JSonResult< List< MemoEmployeeStatus>>>
{
    final D23MainMenuActivity activity;

    MemoStatusListType( D23MainMenuActivity activity )
    {
        this.activity = activity;
    }
}
