/*
 * Keeps theme settings as a sorted map from theme key to a PerTheme record holding the chosen
 * variant key and, per variant key, a sorted set of chosen option keys. JSON goes out through a
 * Gson that writes a PerTheme without variant entries as null, and comes back through a plain
 * Gson. copyFrom rebuilds the map from deep copies of another instance.
 */
package de.elbelio.tourenplaner.client.gui.options;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSerializer;
import com.google.gson.JsonSyntaxException;

import de.elbelio.tourenplaner.common.util.Nullsafe;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/** persisted theme configuration; per theme key the selected variant and the selected options of each variant */
public class ThemeConfPersistence {
	
/**
 * Creates and stores an empty PerTheme on first request, so callers can write into the returned
 * record directly.
 */
public PerTheme forTheme(String selectedThemeKey)
{
	return perTheme.computeIfAbsent(selectedThemeKey, k->new PerTheme());
}
public static class PerTheme
{
	String selected;
	final LinkedHashMap<String, TreeSet<String>> layerRoots=new LinkedHashMap<String, TreeSet<String>>();
}
//theme key -> PerTheme
public final TreeMap<String, PerTheme> perTheme=new TreeMap<>();


static final Gson regularJson=new GsonBuilder().create();
static final Gson skipEmptyGson=new GsonBuilder().registerTypeAdapter(PerTheme.class, (JsonSerializer<PerTheme>)(src, typeOfSrc, context)->{ if(src.layerRoots.isEmpty()) return null; else return regularJson.toJsonTree(src);}).create();

@Override
public String toString()
{
	return toJson();
}

public String toJson()
{
	return skipEmptyGson.toJson(this);
}

public void copyFrom(ThemeConfPersistence temp)
{
	perTheme.clear();
	for(Map.Entry<String, PerTheme> entry:temp.perTheme.entrySet())
	{
		PerTheme next=forTheme(entry.getKey());
		next.selected=entry.getValue().selected;
		for(Map.Entry<String, TreeSet<String>> sub:entry.getValue().layerRoots.entrySet())
			next.layerRoots.put(sub.getKey(), new TreeSet<>(sub.getValue()));
	}
}

public static ThemeConfPersistence parse(String in)
{
	if(Nullsafe.hasText(in))
	{
		try {
			return regularJson.fromJson(in, ThemeConfPersistence.class);
		} catch (JsonSyntaxException jse) {
			jse.printStackTrace();
		}
	}
	// Blank input and malformed JSON both yield an empty instance.
	return new ThemeConfPersistence();
}



}
