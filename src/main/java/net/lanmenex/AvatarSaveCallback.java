/*
 * Gives exchangeWithServerRaw a Gson TypeToken for the avatar save reply, a JSonResult of Object,
 * together with the home activity that sent it.
 */
package net.lanmenex;

import com.google.gson.reflect.TypeToken;
import net.lanmenex.common.json.JSonResult;

class AvatarSaveCallback extends TypeToken<JSonResult<Object>> {
	final HomeMenuActivity homeActivity;
	AvatarSaveCallback(HomeMenuActivity homeActivity){
		super();
		this.homeActivity = homeActivity;
	}
}
