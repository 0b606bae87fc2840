/*
 * Gson type token for parsing the unseen-memo reply as a JSonResult holding a list of
 * MemoEmployeeStatus; it keeps its activity.
 */
package net.lanmenex;

import java.util.List;

import com.google.gson.reflect.TypeToken;
import net.lanmenex.common.bean.memo.MemoEmployeeStatus;
import net.lanmenex.common.json.JSonResult;

class MemoStatusListType extends TypeToken< JSonResult< List< MemoEmployeeStatus>>>
{
    final D23MainMenuActivity activity;

    MemoStatusListType( D23MainMenuActivity activity )
    {
        this.activity = activity;
    }
}
