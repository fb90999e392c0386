// Stand-in for the SDK's com.telnolin.android.theftprotection.remotecontrol.IkarusRemoteCommandLocate:
// replies the newest last known GPS or network location as "lat,lon", or its fail text when there is none.
package com.telnolin.android.theftprotection.remotecontrol;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.SmsManager;

public class IkarusRemoteCommandLocate extends IkarusRemoteCommand {
	private final String okReply;
	private final String failReply;

	public IkarusRemoteCommandLocate(String okReply, String failReply) {
		this.okReply = okReply;
		this.failReply = failReply;
	}

	@Override
	protected void doExecute(Context context) {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			Location location = manager.getLastKnownLocation(provider);
			if (location != null && (best == null || location.getTime() > best.getTime())) {
				best = location;
			}
		}
		String reply = best == null ? failReply
				: String.format(okReply, best.getLatitude() + "," + best.getLongitude());
		SmsManager.getDefault().sendTextMessage(getSender(context), null, reply, null, null);
	}
}
