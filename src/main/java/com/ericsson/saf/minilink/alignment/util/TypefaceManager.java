/*
 * Loads font assets into Typeface objects on demand and caches each one per definition in a single
 * process-wide instance. Callers pass either a TypefaceDefinition or its integer key, and a key is
 * first mapped to a definition. The cache is then checked, and on a miss the font is read from the
 * app's assets and stored. A failed load stores nothing and returns null, so the next call for
 * that definition tries again.
 */
package com.ericsson.saf.minilink.alignment.util;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.util.EnumMap;
import java.util.Map;

public class TypefaceManager {
    
    private final static String LOG_TAG = "TypefaceManager";
    
    private Map<TypefaceDefinition, Typeface> typefaces;
    
    /**
     * Each constant pairs an integer key with a description used in log messages and an asset
     * path.
     */
    public enum TypefaceDefinition {
        
        // Every item needs a unique key
        ARIAL(0, "arial","fonts/Arial.ttf"),
        
        SANS_MEDIUM(1, "sans-medium","fonts/EricsSans-Medium.otf"),
        SANS_REGULAR(2, "sans-regular","fonts/EricsSans-Regular.otf"),
        CAPITAL(3, "capital","fonts/EricssonCapital.otf");
        
        /**
         * These repeat the constructor keys because switch case labels must be compile-time
         * constants, so changing a key means changing it in both places.
         */
        public final static int KEY_ARIAL = 0;
        public final static int KEY_SANS_MEDIUM = 1;
        public final static int KEY_SANS_REGULAR = 2;
        public final static int KEY_CAPITAL = 3;

        private final int key;
        private final String description;

        private final String assetPath;
        
        private TypefaceDefinition(int key, String description, String assetPath) {
            this.key = key;
            this.description = description;
            this.assetPath = assetPath;
        }
        
        public String getAssetPath() {
            return this.assetPath;
        }
        
        /**
         * Unknown keys fall back to ARIAL and log an error; for example, key 7 yields ARIAL.
         */
        public static TypefaceDefinition getTypefaceDefinition(int typefaceKey) {
            TypefaceDefinition result;
            switch (typefaceKey) {
                case KEY_ARIAL:
                    result = ARIAL;
                    break;
                case KEY_SANS_MEDIUM:
                    result = SANS_MEDIUM;
                    break;
                case KEY_SANS_REGULAR:
                    result = SANS_REGULAR;
                    break;
                case KEY_CAPITAL:
                    result = CAPITAL;
                    break;
                default:
                    result = ARIAL;
                    Log.e(LOG_TAG, "Failed to get TypefaceDefinition for key " + typefaceKey + ". Will default to type definition " + result.description);
                    break;
            }
            return result;
        }
    }
    
    /**
     * The holder class is initialised only when getInstance first reads INSTANCE, and the JVM does
     * that once, giving a lazily created single instance.
     */
    private static class TypefaceManagerHolder {
        public static final TypefaceManager INSTANCE = new TypefaceManager();
    }
    
    private TypefaceManager() {
        // EnumMap keeps one slot per definition, ordered by the enum's declaration order.
        typefaces = new EnumMap<>(TypefaceDefinition.class);
    }
    
    public static TypefaceManager getInstance() {
        return TypefaceManagerHolder.INSTANCE;
    }
    
    public Typeface getTypeface(Context context, int key) {
        TypefaceDefinition typefaceDefinition = TypefaceDefinition.getTypefaceDefinition(key);
        return getTypeface(context, typefaceDefinition);
    }
    
    public Typeface getTypeface(Context context, TypefaceDefinition typeface) {
        
        Typeface result = typefaces.get(typeface);
        if (result == null) {
            
            Log.d(LOG_TAG, "Typeface " + typeface.description + " has not been loaded yet. Will try to load from asset path: " + typeface.assetPath);
            
            try {
                // createFromAsset throws when the asset cannot be read; the catch block then
                // leaves the cache unchanged and result stays null.
                result = Typeface.createFromAsset(context.getAssets(), typeface.getAssetPath());
                typefaces.put(typeface, result);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Failed to load typeface " + typeface.description + " with key" + typeface.key +" from asset path " + typeface.getAssetPath() + ": " + e.getMessage());
            }
        }
        return result;
    }
}
