package conversation;

import android.content.Context;
import android.util.Log;

import com.google.gson.reflect.TypeToken;

import net.lanmenex.R;
import net.lanmenex.common.Action;
import net.lanmenex.common.ExchangeWithServer;
import net.lanmenex.common.ServerResponseJson;
import net.lanmenex.common.ServerUnavailableException;
import net.lanmenex.common.SiteNotFoundException;
import net.lanmenex.common.bean.UserInfo;
import net.lanmenex.common.json.JSonResult;
import net.lanmenex.common.util.ConnectionParam;
import net.lanmenex.common.util.InAtributesAnswerWithJson;
import net.lanmenex.common.util.StoredValuesUtils;
import net.lanmenex.common.util.UserApplicationContext;

import java.util.concurrent.Executor;

/**
 * Asks the app's server for a chat access token ("getChatToken") for the stored user. The token's
 * identity is the user's employee code.
 */
public class ChatTokenFetcher {

    private static final String LOG_TAG = ChatTokenFetcher.class.getName();

    /**
     * Receives the token. success is true only for an HTTP 200 answer whose result is a success;
     * the token is then the answer's data. It is called on the thread that ran the request.
     */
    public static abstract class TokenCallback {

        private final Executor executor;
        private final Context context;

        /**
         * @param executor runs the request; null runs it on a new background thread
         * @param context  reads the stored user and the server settings
         */
        public TokenCallback(Executor executor, Context context) {
            this.executor = executor;
            this.context = context;
        }

        public abstract void onTokenResult(String token, Boolean success);
    }

    /**
     * The site is looked up at once, so its two exceptions reach the caller. The request itself runs
     * off the calling thread, and any failure there gives onTokenResult(null, false).
     */
    public static void requestToken(TokenCallback callback) throws ServerUnavailableException, SiteNotFoundException {
        Context context = callback.context;
        UserInfo userInfo = StoredValuesUtils.getUserInfo(context);
        String applicationContextUrl = UserApplicationContext.applicationContextUrl(userInfo.getUsername(), context);
        ConnectionParam param = new ConnectionParam.Builder()
                .action(Action.GET_CHATROOM_TOKEN)
                .timeoutType(ConnectionParam.TimeoutType.READ)
                .applicationContext(applicationContextUrl)
                .language(context.getResources().getString(R.string.server_language))
                .domain(context.getResources().getString(R.string.lanmenex_server_domain))
                .info(new StoredValuesUtils().addUserDeviceInfo(userInfo, null, null, context))
                .build();
        InAtributesAnswerWithJson<String> request = new InAtributesAnswerWithJson<>(param, new TypeToken<JSonResult<String>>() {});

        Executor executor = callback.executor != null ? callback.executor : command -> new Thread(command).start();
        executor.execute(() -> {
            String token = null;
            boolean success = false;
            try {
                new ExchangeWithServer().executePost(request);
                ServerResponseJson<String> response = request.getResult();
                success = response.getHttpCode() == 200 && response.isSuccess();
                if (success) {
                    token = response.getPayLoad().getData();
                }
            } catch (RuntimeException | IllegalAccessError e) {
                Log.e(LOG_TAG, "chat token request failed", e);
                token = null;
                success = false;
            }
            callback.onTokenResult(token, success);
        });
    }
}
