/*
 * Timer task that removes shared list entries whose Time is more than C.DELAY milliseconds old.
 */
package com.welralix.camsecure;

import java.util.TimerTask;

class TimerRecFaces extends TimerTask
{
	@Override
	public void run()
	{
		if (MainActivity.recFaceArrayList == null || MainActivity.recFaceArrayList.size() == 0) return;
		for (int rec = 0; rec < MainActivity.recFaceArrayList.size(); rec++)
		{
			RecFace recFace = MainActivity.recFaceArrayList.get(rec);
			if ((System.currentTimeMillis() - recFace.Time) > C.DELAY)
			{
				MainActivity.recFaceArrayList.remove(rec);
				// Steps back so the element shifted into this index is checked next.
				rec--;
			}
		}
	}
}
