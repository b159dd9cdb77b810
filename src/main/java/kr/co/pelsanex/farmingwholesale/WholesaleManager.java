/*
 * Keeps a most-recent-first list of species in private SharedPreferences, stored as a JSON object
 * whose "spcies_items" array holds the entries. Saving reads the current list, moves the given
 * species to the front, trims the list to the size limit, writes it back and returns it.
 */
package kr.co.pelsanex.farmingwholesale;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import kr.co.pelsanex.farmingwholesale.dataobject.Spcies;

import net.velrotor.java.StringUtil;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class WholesaleManager {

	public static final int SPCIES_MAX_SIZE = S.MAX_RECENT_SPCIES;

	/**
	 * remove uses Spcies.equals and drops only the first match, then the species is put at index
	 * 0. With a limit of 3, [A,B,C] plus B gives [B,A,C], and plus D gives [D,A,B,C], trimmed to
	 * [D,A,B]. A null species just rewrites the current list, trimmed.
	 */
	public static List<Spcies> saveRecentSpcies(Context context, @Nullable Spcies spcies) {
		List<Spcies> spciesList = loadRecentSpcies(context);

		if (spcies != null) {
			spciesList.remove(spcies);
			spciesList.add(0, spcies);
		}

		if (spciesList.size() > SPCIES_MAX_SIZE) {
			// subList returns a view backed by the loaded list, and that view is what gets saved
			// and returned.
			spciesList = spciesList.subList(0, SPCIES_MAX_SIZE);
		}

		JSONObject jsonObject = Spcies.toJsonObject(spciesList);
		String json = jsonObject.toJSONString();
		SharedPreferences pref = context.getSharedPreferences("farming_wholesale", Context.MODE_PRIVATE);
		// apply writes in the background, but the returned list already reflects the change.
		pref.edit().putString("recet_spcies", json).apply();

		return spciesList;
	}

	public static List<Spcies> loadRecentSpcies(Context context) {
		SharedPreferences pref = context.getSharedPreferences("farming_wholesale", Context.MODE_PRIVATE);
		String json = pref.getString("recet_spcies", null);

		// A missing or empty value yields a new, modifiable empty list, which saveRecentSpcies
		// then adds to.
		if (StringUtil.isEmpty(json)) {
			return new ArrayList<Spcies>();
		} else {
			JSONObject jsonObject = (JSONObject) JSONValue.parse(json);
			JSONArray spciesArray = (JSONArray) jsonObject.get("spcies_items");
			return Spcies.parseJsonArray(spciesArray);
		}
	}
}
