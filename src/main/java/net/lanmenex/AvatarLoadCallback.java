/*
 * Gives exchangeWithServer a Gson TypeToken, which records the generic type of the avatar fetch
 * reply, a JSonResult holding a Map, together with the home activity that made the request.
 */
package net.lanmenex;

import com.google.gson.reflect.TypeToken;
import java.util.Map;

import net.lanmenex.common.json.JSonResult;

class AvatarLoadCallback extends TypeToken<JSonResult<Map>> {
	final HomeMenuActivity homeActivity;
	AvatarLoadCallback(HomeMenuActivity homeActivity){
		super();
		this.homeActivity = homeActivity;
	}
}
