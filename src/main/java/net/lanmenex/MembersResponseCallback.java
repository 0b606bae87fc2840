package net.lanmenex;

import com.google.gson.reflect.TypeToken;
import java.util.List;

import net.lanmenex.common.bean.Employee;
import net.lanmenex.common.json.JSonResult;

// Carries the generic type of the members response for deserialization.
class MembersResponseCallback extends TypeToken<JSonResult<List<Employee>>>
{

    private final ChatroomAddMembersActivity activity;

    /**
     * loadTeam creates a new instance for each request, tied to its activity.
     */
    MembersResponseCallback(ChatroomAddMembersActivity activity)
    {
        this.activity = activity;
    }
}
