/*
 * Record pairing a name and id with a face descriptor and timestamp.
 */
package com.welralix.camsecure;

class RecFace
{
	String Name;
	float[] Descriptor;
	int id;
	long Time;

	RecFace() {Name = ""; }
}
