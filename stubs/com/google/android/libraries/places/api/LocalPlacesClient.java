// Part of the stand-in for the Google Places SDK (see Places): the PlacesClient that
// Places.createClient makes. It answers from a small list of places in one city, read once from
// com/google/android/libraries/places/places.json on the class path, instead of Google's servers:
// - findAutocompletePredictions: the places where every typed word starts a word of the place's
//   primary or secondary line (case and accents ignored), at most 5, nearest the location bias
//   first when there is one; GEOCODE leaves out establishments; blank text answers none. A typed
//   house number also gives each street of the list at that number (see Entry.at), unless the list
//   has that street at that number already.
// - fetchPlace: the place with that id, with the fields asked for; an unknown id fails the task.
// - findCurrentPlace: the places within 1 km of the device's last known location (the newest of
//   LocationManager's providers), nearest first; no known location fails the task.
package com.google.android.libraries.places.api;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.AddressComponent;
import com.google.android.libraries.places.api.model.AddressComponents;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.LocationBias;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.PlaceLikelihood;
import com.google.android.libraries.places.api.model.TypeFilter;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.FindCurrentPlaceRequest;
import com.google.android.libraries.places.api.net.FindCurrentPlaceResponse;
import com.google.android.libraries.places.api.net.PlacesClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class LocalPlacesClient implements PlacesClient {
    private static final String DATA = "com/google/android/libraries/places/places.json";
    private static final int MAX_PREDICTIONS = 5;
    private static final float CURRENT_PLACE_RADIUS_METERS = 1000;
    /** Between a place's id and a house number, in the id of that place's street at that number. */
    private static final String NUMBER_SEPARATOR = "#";

    private static List<Entry> entries;

    private final Context context;

    LocalPlacesClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        load();
    }

    @Override
    public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request) {
        List<String> typed = words(request.getQuery() == null ? "" : fold(request.getQuery()), null);
        List<Match> matches = new ArrayList<>();
        if (!typed.isEmpty()) {
            for (Entry entry : withStreetsAt(number(typed))) {
                if (request.getTypeFilter() == TypeFilter.GEOCODE && entry.types.contains("establishment")) {
                    continue;
                }
                Match match = match(entry, typed);
                if (match != null) {
                    matches.add(match);
                }
            }
        }
        LocationBias bias = request.getLocationBias();
        if (bias != null) {
            LatLng center = bias.getCenter();
            Collections.sort(matches, Comparator.comparingDouble(m -> distance(center, m.entry.latLng)));
        }
        List<AutocompletePrediction> predictions = new ArrayList<>();
        for (Match m : matches.subList(0, Math.min(MAX_PREDICTIONS, matches.size()))) {
            predictions.add(new AutocompletePrediction(m.entry.id, m.entry.primary, m.primaryRanges,
                    m.entry.secondary, m.secondaryRanges));
        }
        return Tasks.forResult(FindAutocompletePredictionsResponse.newInstance(predictions));
    }

    @Override
    public Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request) {
        String[] idAndNumber = request.getPlaceId().split(NUMBER_SEPARATOR, 2);
        for (Entry entry : entries) {
            if (entry.id.equals(idAndNumber[0])) {
                Entry place = idAndNumber.length == 2 ? entry.at(idAndNumber[1]) : entry;
                return Tasks.forResult(FetchPlaceResponse.newInstance(place.toPlace(request.getPlaceFields())));
            }
        }
        return Tasks.forException(new ApiException(new Status(CommonStatusCodes.ERROR,
                "NOT_FOUND: no place with id " + request.getPlaceId())));
    }

    @Override
    public Task<FindCurrentPlaceResponse> findCurrentPlace(FindCurrentPlaceRequest request) {
        Location here;
        try {
            here = lastKnownLocation();
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
        if (here == null) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.ERROR,
                    "No known location for the device")));
        }
        LatLng device = new LatLng(here.getLatitude(), here.getLongitude());
        List<Entry> near = new ArrayList<>();
        for (Entry entry : entries) {
            if (distance(device, entry.latLng) <= CURRENT_PLACE_RADIUS_METERS) {
                near.add(entry);
            }
        }
        Collections.sort(near, Comparator.comparingDouble(e -> distance(device, e.latLng)));
        List<PlaceLikelihood> likelihoods = new ArrayList<>();
        for (Entry entry : near) {
            likelihoods.add(new PlaceLikelihood(entry.toPlace(request.getPlaceFields())));
        }
        return Tasks.forResult(FindCurrentPlaceResponse.newInstance(likelihoods));
    }

    private Location lastKnownLocation() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        for (String provider : manager.getAllProviders()) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }

    /** The first typed word that is all digits: a house number. */
    private static String number(List<String> typed) {
        for (String word : typed) {
            if (word.chars().allMatch(Character::isDigit)) {
                return word;
            }
        }
        return null;
    }

    /** The list, and with a house number, each street of the list (not an establishment's) at that number that it lacks. */
    private static List<Entry> withStreetsAt(String number) {
        List<Entry> all = new ArrayList<>(entries);
        if (number == null) {
            return all;
        }
        List<String> streets = new ArrayList<>();
        for (Entry entry : entries) {
            if (number.equals(entry.component("street_number"))) {
                streets.add(entry.component("route"));
            }
        }
        for (Entry entry : entries) {
            String street = entry.component("route");
            if (street != null && !entry.types.contains("establishment") && !streets.contains(street)) {
                streets.add(street);
                all.add(entry.at(number));
            }
        }
        return all;
    }

    private static float distance(LatLng from, LatLng to) {
        float[] result = new float[1];
        Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, result);
        return result[0];
    }

    /**
     * Each typed word must start a different word of the primary or the secondary line (primary
     * searched first); the matched parts are kept to be styled.
     */
    private static Match match(Entry entry, List<String> typed) {
        List<int[]> primaryWords = new ArrayList<>();
        List<String> primary = words(fold(entry.primary), primaryWords);
        List<int[]> secondaryWords = new ArrayList<>();
        List<String> secondary = words(fold(entry.secondary), secondaryWords);
        boolean[] primaryUsed = new boolean[primary.size()];
        boolean[] secondaryUsed = new boolean[secondary.size()];
        List<Integer> primaryRanges = new ArrayList<>();
        List<Integer> secondaryRanges = new ArrayList<>();
        for (String word : typed) {
            if (!claim(word, primary, primaryWords, primaryUsed, primaryRanges)
                    && !claim(word, secondary, secondaryWords, secondaryUsed, secondaryRanges)) {
                return null;
            }
        }
        return new Match(entry, toArray(primaryRanges), toArray(secondaryRanges));
    }

    private static boolean claim(String typed, List<String> words, List<int[]> positions,
                                 boolean[] used, List<Integer> ranges) {
        for (int i = 0; i < words.size(); i++) {
            if (!used[i] && words.get(i).startsWith(typed)) {
                used[i] = true;
                int start = positions.get(i)[0];
                ranges.add(start);
                ranges.add(start + typed.length());
                return true;
            }
        }
        return false;
    }

    private static int[] toArray(List<Integer> values) {
        int[] array = new int[values.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = values.get(i);
        }
        return array;
    }

    /** Lower case without accents, one character for each character so indices still match. */
    private static String fold(String text) {
        StringBuilder folded = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            String c = Normalizer.normalize(String.valueOf(text.charAt(i)), Normalizer.Form.NFD);
            folded.append(Character.toLowerCase(c.charAt(0)));
        }
        return folded.toString();
    }

    /** The runs of letters and digits; their start/end go to positions when it is given. */
    private static List<String> words(String text, List<int[]> positions) {
        List<String> words = new ArrayList<>();
        int i = 0;
        while (i < text.length()) {
            if (!Character.isLetterOrDigit(text.charAt(i))) {
                i++;
                continue;
            }
            int start = i;
            while (i < text.length() && Character.isLetterOrDigit(text.charAt(i))) {
                i++;
            }
            words.add(text.substring(start, i));
            if (positions != null) {
                positions.add(new int[] {start, i});
            }
        }
        return words;
    }

    private static synchronized void load() {
        if (entries != null) {
            return;
        }
        try (InputStream in = LocalPlacesClient.class.getClassLoader().getResourceAsStream(DATA)) {
            if (in == null) {
                throw new IllegalStateException("Places data not on the class path: " + DATA);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            JSONArray places = new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            List<Entry> loaded = new ArrayList<>();
            for (int i = 0; i < places.length(); i++) {
                loaded.add(new Entry(places.getJSONObject(i)));
            }
            entries = loaded;
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Places data unreadable: " + DATA, e);
        }
    }

    private static List<String> strings(JSONArray array) throws JSONException {
        List<String> strings = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            strings.add(array.getString(i));
        }
        return strings;
    }

    /** One place of the data file, with all its fields. */
    private static final class Entry {
        final String id;
        final String primary;
        final String secondary;
        final String address;
        final LatLng latLng;
        final List<String> types;
        final AddressComponents components;

        Entry(String id, String primary, String secondary, String address, LatLng latLng,
              List<String> types, AddressComponents components) {
            this.id = id;
            this.primary = primary;
            this.secondary = secondary;
            this.address = address;
            this.latLng = latLng;
            this.types = types;
            this.components = components;
        }

        Entry(JSONObject json) throws JSONException {
            id = json.getString("id");
            primary = json.getString("primary");
            secondary = json.getString("secondary");
            address = json.getString("address");
            latLng = new LatLng(json.getDouble("lat"), json.getDouble("lng"));
            types = strings(json.getJSONArray("types"));
            List<AddressComponent> list = new ArrayList<>();
            JSONArray array = json.getJSONArray("components");
            for (int i = 0; i < array.length(); i++) {
                JSONObject component = array.getJSONObject(i);
                list.add(new AddressComponent(component.getString("name"), component.getString("short"),
                        strings(component.getJSONArray("types"))));
            }
            components = new AddressComponents(list);
        }

        /** The name of the component of this type, or null. */
        String component(String type) {
            for (AddressComponent component : components.asList()) {
                if (component.getTypes().contains(type)) {
                    return component.getName();
                }
            }
            return null;
        }

        /**
         * This place's street at that house number: an address at the street's position, with the
         * street's other components, under an id that carries this place's id and the number.
         */
        Entry at(String number) {
            List<AddressComponent> list = new ArrayList<>();
            list.add(new AddressComponent(number, number, Collections.singletonList("street_number")));
            for (AddressComponent component : components.asList()) {
                if (!component.getTypes().contains("street_number")) {
                    list.add(component);
                }
            }
            String street = component("route") + ", " + number;
            return new Entry(id + NUMBER_SEPARATOR + number, street, secondary, street + " - " + secondary, latLng,
                    Collections.singletonList("street_address"), new AddressComponents(list));
        }

        /** Only the fields asked for are set; the others stay null, as the SDK answers. */
        Place toPlace(List<Place.Field> fields) {
            return new Place(
                    fields.contains(Place.Field.ID) ? id : null,
                    fields.contains(Place.Field.ADDRESS) ? address : null,
                    fields.contains(Place.Field.ADDRESS_COMPONENTS) ? components : null,
                    fields.contains(Place.Field.LAT_LNG) ? latLng : null);
        }
    }

    private static final class Match {
        final Entry entry;
        final int[] primaryRanges;
        final int[] secondaryRanges;

        Match(Entry entry, int[] primaryRanges, int[] secondaryRanges) {
            this.entry = entry;
            this.primaryRanges = primaryRanges;
            this.secondaryRanges = secondaryRanges;
        }
    }
}
