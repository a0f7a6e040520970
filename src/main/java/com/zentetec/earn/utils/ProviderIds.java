/*
 * Resolves the four offer-wall ids once, in the constructor, from the given context's string
 * resources. The getters return those stored strings, so values follow the configuration active at
 * construction.
 */
package com.zentetec.earn.utils;

import android.content.Context;

import com.zentetec.earn.R;

/**
 * The app's keys for the offer walls, read from string resources.
 */
public class ProviderIds {

	private String woobiAppId;
	private String aarkiPlacementId;
	private String personaAppId;
	private String nativeXAppId;

	public ProviderIds(Context context) {
		woobiAppId = context.getString(R.string.woobi_app_id);
		aarkiPlacementId = context.getString(R.string.aarki_placement_id);
		personaAppId = context.getString(R.string.persona_app_id);
		nativeXAppId = context.getString(R.string.nativex_app_id);
	}

	public String getWoobiAppId() {
		return woobiAppId;
	}

	public String getAarkiPlacementId() {
		return aarkiPlacementId;
	}

	public String getPersonaAppId() {
		return personaAppId;
	}

	public String getNativeXAppId() {
		return nativeXAppId;
	}
}
