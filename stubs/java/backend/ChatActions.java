// Backend replacement for the app's server (a stand-in used by the tests and for trying the app on
// this machine): the chat actions besides the chat token (which is in AccountActions):
// getChatMembers/, the colleagues a chat user may talk to, computed from the store.
package backend;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class ChatActions {

    private ChatActions() {
    }

    static void register(BackendServer backend) {
        backend.on(BackendServer.APP, "getChatMembers/", true, ChatActions::getChatMembers);
    }

    /**
     * No body: data = [Employee] ({"id","fname","lname","email","lang","telCell","tel1"}) of the
     * users who may use the chat (canUseChat, not disabled, not deleted), the caller left out,
     * sorted by last then first name. The id is the identity the chat knows them by. A caller
     * without canUseChat is refused.
     */
    static Reply getChatMembers(Call call) {
        Store.User caller = call.user();
        if (!caller.right("canUseChat")) {
            return Reply.fail("chat is not enabled for this user", null);
        }
        List<Store.Employee> members = new ArrayList<>();
        for (Store.User u : call.store().users()) {
            if (u != caller && u.right("canUseChat") && !u.isDisabled() && !u.isDeleted()) {
                members.add(u.getEmployee());
            }
        }
        members.sort(Comparator.comparing(Store.Employee::getLname).thenComparing(Store.Employee::getFname));
        return Reply.ok(members);
    }
}
