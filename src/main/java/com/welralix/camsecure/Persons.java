package com.welralix.camsecure;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Known persons stored in persons.json in the app files dir. Each entry has a Name and
 * Descriptors, a list of 128-float arrays.
 */
class Persons {
	private float[] mDescriptor;
	private String mBasePath;

	private SomeMethods sm;
	JSONArray Persons;

	Persons(Context context) {
		sm = new SomeMethods(context);
		mBasePath = context.getFilesDir() + "/persons.json";
		mDescriptor = new float[128];

		try {
			// A missing or unparseable file starts an empty list.
			Persons = new JSONArray(sm.readTextFile(mBasePath));
		} catch (JSONException e) {
			Persons = new JSONArray();
			e.printStackTrace();
		}
	}

	/**
	 * Euclidean distance over d1's length; d2 must be at least as long.
	 */
	private double distance(float[] d1, float[] d2) { //  расстояние
		double sum = 0;
		for (int i=0; i<d1.length; i++){
			sum += (d1[i]-d2[i])*(d1[i]-d2[i]);
		}
		return Math.sqrt(sum);
	}

	/**
	 * Returns the name of the closest stored descriptor under 0.6, else the no-match name that
	 * MainActivity compares against.
	 */
	String findPerson(float[] Descriptor) {
		String mResult = "Не распознано";

		try {
			// 1.0 is above the 0.6 cutoff, so the first match under 0.6 is always accepted.
			double mDistance = 1.0; // Дистанция.
			for (int i = 0; i < this.Persons.length(); i++) {
				JSONObject PersonObject1 = this.Persons.getJSONObject(i);
				JSONArray Descriptors = PersonObject1.getJSONArray("Descriptors");
				for (int j = 0; j < Descriptors.length(); j++) {
					JSONArray jsonArray1 = Descriptors.getJSONArray(j);
					for (int k = 0; k < 128; k++) {
						// Reads exactly 128 values per stored descriptor.
						mDescriptor[k] = Float.parseFloat(jsonArray1.getString(k));
					}

					double distance = distance(Descriptor, mDescriptor);
					if (distance < 0.6 && distance < mDistance) { // До 0.6 - один и тот же человек
						mDistance = distance;
						mResult = PersonObject1.getString("Name");
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return mResult;
	}

	/**
	 * Adds a new entry holding a single descriptor and rewrites the whole file.
	 */
	void addPerson(String personName, float[] descriptor) {
		try {
			JSONObject personObject = new JSONObject();
			personObject.put("Name", personName);

			JSONArray mPersonsArray1 = new JSONArray();
			JSONArray mPersonsArray2 = new JSONArray();
			for (float aDescriptor : descriptor) {
				mPersonsArray2.put(aDescriptor);
			}

			mPersonsArray1.put(mPersonsArray2);

			personObject.put("Descriptors", mPersonsArray1);

			this.Persons.put(personObject);

			sm.writeTextFile(mBasePath, this.Persons.toString());

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Appends another descriptor to the person at pos, so later matching can hit any of them.
	 */
	void setPerson(int pos, float[] descriptor) {
		try {
			JSONObject personObject = this.Persons.getJSONObject(pos);
			JSONArray personsDescriptors = personObject.getJSONArray("Descriptors");

			JSONArray personsDescriptor = new JSONArray();
			for (float aDescriptor : descriptor) {
				personsDescriptor.put(aDescriptor);
			}
			personsDescriptors.put(personsDescriptor);

			personObject.put("Descriptors", personsDescriptors);

			sm.writeTextFile(mBasePath, this.Persons.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	void deletePerson(int pos) {
		this.Persons.remove(pos);
		sm.writeTextFile(mBasePath, this.Persons.toString());
	}

	/**
	 * With add true, names shift by one so that index 0 is "New Person", matching MainActivity's
	 * which - 1.
	 */
	String[] getListPersons(boolean add) {
		String[] s = new String[this.Persons.length() + (add ? 1 : 0)];
		if (add) s[0] = "New Person";
		try {
			for (int j = 0; j < this.Persons.length(); j++) {
				JSONObject Person = this.Persons.getJSONObject(j);
				s[j + (add ? 1 : 0)] = Person.getString("Name");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return s;
	}

}
