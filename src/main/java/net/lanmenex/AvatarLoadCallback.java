package net.lanmenex;

import java.util.Map;

import net.lanmenex.common.json.JSonResult;

/**
 * Callback for the getAvatar exchange, holding the requesting home activity.
 */
class AvatarLoadCallback extends d3.a_2<JSonResult<Map>> {
	final HomeMenuActivity homeActivity;
	AvatarLoadCallback(HomeMenuActivity homeActivity){
		super();
		this.homeActivity = homeActivity;
	}
}
