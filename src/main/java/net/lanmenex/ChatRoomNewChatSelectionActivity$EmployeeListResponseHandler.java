package net.lanmenex;

import com.google.gson.reflect.TypeToken;
import java.util.List;

import net.lanmenex.common.bean.Employee;
import net.lanmenex.common.json.JSonResult;

/**
 * Declares no members of its own. It fixes the response type to a JSonResult holding a list of
 * Employee for the contact request.
 */
class ChatRoomNewChatSelectionActivity$EmployeeListResponseHandler
extends TypeToken<JSonResult<List<Employee>>> {
   final ChatRoomNewChatSelectionActivity activity;

   ChatRoomNewChatSelectionActivity$EmployeeListResponseHandler(ChatRoomNewChatSelectionActivity chatRoomNewChatSelectionActivity) {
      this.activity = chatRoomNewChatSelectionActivity;
   }
}
