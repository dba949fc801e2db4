package com.telvono;

import app.subfeatures.PolicyDialog;

/**
 * Finishes the MapV2 activity when the policy dialog is declined.
 */
class MapV2FinishCallback implements PolicyDialog.PolicyListener {
	final MapV2 mapV2;

	MapV2FinishCallback(MapV2 map) {
		mapV2 = map;
	}

	@Override
	public void onDeclined() {
		mapV2.finish();
	}

	@Override
	public void onAccepted() {
	}
}
