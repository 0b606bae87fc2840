package net.lanmenex;

import net.lanmenex.common.json.JSonResult;

/**
 * Callback for the saveAvatar exchange, holding the requesting home activity.
 */
class AvatarSaveCallback extends d3.a_2<JSonResult<Object>> {
	final HomeMenuActivity homeActivity;
	AvatarSaveCallback(HomeMenuActivity homeActivity){
		super();
		this.homeActivity = homeActivity;
	}
}
