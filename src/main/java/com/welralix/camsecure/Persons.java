/*
 * Stores known persons as a JSON array of objects, each with a Name and a list of 128-value face
 * descriptors, saved as text in the app files directory. The array is loaded once at construction,
 * falling back to empty if it cannot be parsed, and rewritten in full after each add, extend or
 * delete. Matching compares a descriptor with every stored one and picks the nearest within 0.6.
 */
package com.welralix.camsecure;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Persons {
	/**
	 * Scratch buffer reused by findPerson for each parsed stored descriptor, so exactly 128 values
	 * are read per entry.
	 */
	private float[] mDescriptor;
	private String mBasePath;

	private SomeMethods sm;
	JSONArray personArray;

	Persons(Context context) {
		sm = new SomeMethods(context);
		mBasePath = context.getFilesDir() + C.PERSONS_FILES_NAME;
		mDescriptor = new float[128];

		try {
			personArray = new JSONArray(sm.readTextFile(mBasePath));
		} catch (JSONException e) {
			personArray = new JSONArray();
			e.printStackTrace();
		}
	}

	/**
	 * Euclidean distance over d1's length, so d2 must be at least as long; for example (0, 0) and
	 * (0.3, 0.4) are 0.5 apart.
	 */
	private double distance(float[] d1, float[] d2) { //  расстояние
		double sum = 0;
		for (int i=0; i<d1.length; i++){
			sum += (d1[i]-d2[i])*(d1[i]-d2[i]);
		}
		return Math.sqrt(sum);
	}

	/**
	 * Returns C.UNKNOWN when no stored descriptor is closer than 0.6. Example: distances of 0.55
	 * to A and 0.42 to B give B, and 0.61 to all gives C.UNKNOWN. A JSON error stops the scan and
	 * returns the best match found before it.
	 */
	String findPerson(float[] descriptor) {
		String result = C.UNKNOWN;

		try {
			double minDistance = 1.0; // Дистанция.
			for (int i = 0; i < this.personArray.length(); i++) {
				JSONObject personObject = this.personArray.getJSONObject(i);
				JSONArray descriptors = personObject.getJSONArray("Descriptors");
				for (int j = 0; j < descriptors.length(); j++) {
					JSONArray storedDescriptor = descriptors.getJSONArray(j);
					for (int k = 0; k < 128; k++) {
						mDescriptor[k] = Float.parseFloat(storedDescriptor.getString(k));
					}

					double distance = distance(descriptor, mDescriptor);
					if (distance < 0.6 && distance < minDistance) { // До 0.6 - один и тот же человек
						minDistance = distance;
						result = personObject.getString("Name");
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return result;
	}

	void addPerson(String personName, float[] descriptor) {
		try {
			JSONObject personObject = new JSONObject();
			personObject.put("Name", personName);

			JSONArray descriptors = new JSONArray();
			JSONArray personDescriptor = new JSONArray();
			for (float aDescriptor : descriptor) {
				personDescriptor.put(aDescriptor);
			}

			descriptors.put(personDescriptor);

			personObject.put("Descriptors", descriptors);

			this.personArray.put(personObject);

			sm.writeTextFile(mBasePath, this.personArray.toString());

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Appends another descriptor to the person at pos, so that person can be matched from several
	 * photos; pos indexes personArray directly.
	 */
	void setPerson(int pos, float[] descriptor) {
		try {
			JSONObject personObject = this.personArray.getJSONObject(pos);
			JSONArray personsDescriptors = personObject.getJSONArray("Descriptors");

			JSONArray personsDescriptor = new JSONArray();
			for (float aDescriptor : descriptor) {
				personsDescriptor.put(aDescriptor);
			}
			personsDescriptors.put(personsDescriptor);

			personObject.put("Descriptors", personsDescriptors);

			sm.writeTextFile(mBasePath, this.personArray.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * pos indexes personArray directly, as listed by getListPersons(false); the file is rewritten
	 * right after.
	 */
	void deletePerson(int pos) {
		this.personArray.remove(pos);
		sm.writeTextFile(mBasePath, this.personArray.toString());
	}

	/**
	 * With add true, C.NEW_PERSON takes index 0 and the names shift by one, matching the which - 1
	 * used in MainActivity.
	 */
	String[] getListPersons(boolean add) {
		String[] s = new String[this.personArray.length() + (add ? 1 : 0)];
		if (add) s[0] = C.NEW_PERSON;
		try {
			for (int j = 0; j < this.personArray.length(); j++) {
				JSONObject person = this.personArray.getJSONObject(j);
				s[j + (add ? 1 : 0)] = person.getString("Name");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return s;
	}

}
