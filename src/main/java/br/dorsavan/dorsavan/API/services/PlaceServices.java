/*
 * Wraps the Places client to turn user input into the app's place and address models, and reports
 * every result through a PlaceServicesListener. instance builds the object, which immediately asks
 * RobinLocationManager for one fix; that fix arrives through didFoundLocation and is later used to
 * bias text searches. A typical search runs findPlacesWithText, then findAddressWithPlace with a
 * chosen prediction's id, while findAddressWithString chains both steps using the first
 * prediction. The autocomplete session token is shared by these calls and cleared after each place
 * fetch finishes, so the next search opens a new session. Fetched places are flattened into a JSON
 * object keyed by server field names and handed to Address.fromPlace.
 */
package br.dorsavan.dorsavan.API.services;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import br.dorsavan.dorsavan.API.models.Address;
import br.dorsavan.dorsavan.API.models.RobinPlace;
import br.dorsavan.dorsavan.utils.LogUtil;
import br.dorsavan.dorsavan.utils.RobinLocationManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AddressComponent;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.PlaceLikelihood;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.model.TypeFilter;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.FindCurrentPlaceRequest;
import com.google.android.libraries.places.api.net.FindCurrentPlaceResponse;
import com.google.android.libraries.places.api.net.PlacesClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Serviço que comunica com o google places
 * Ele faz requisição de pesquisa e processa o resultado para retornar no padrão o aplicativo
 */
public class PlaceServices implements RobinLocationManager.RobinLocationManagerListener{

    /**
     * Receives results and failures; instance sets it right after the constructor runs, and the
     * callbacks use it without a null check.
     */
    private PlaceServicesListener listener;

    private PlacesClient client;
    private Context mContext;
    /**
     * Fields requested when fetching a place: the address components and coordinates that
     * placeToAddress reads, plus the id.
     */
    private List<Place.Field> placeFields;
    /**
     * Fields for the current-place lookup: only the id and the formatted address.
     */
    private List<Place.Field> currentFields;
    private RobinLocationManager locationManager;
    /**
     * Last fix reported by the location manager; null until the first didFoundLocation call, and
     * while null, text searches carry no location bias.
     */
    private LatLng location;
    /**
     * Autocomplete session token; null means no session is open, and the next autocomplete call
     * creates one.
     */
    private AutocompleteSessionToken token;

    /**
     * Private so that instances come from instance, which also sets the listener; the constructor
     * already starts a single location request with this object as its receiver.
     */
    private PlaceServices(Context context)
    {
        mContext = context;
        client = Places.createClient(mContext);
        placeFields = Arrays.asList(Place.Field.ADDRESS_COMPONENTS, Place.Field.LAT_LNG, Place.Field.ID);
        currentFields = Arrays.asList(Place.Field.ID, Place.Field.ADDRESS);
        locationManager = RobinLocationManager.newManager(context, this);
        locationManager.singleLocation();
    }

    public static PlaceServices instance(Context context, @NonNull PlaceServicesListener listener) {
        PlaceServices services = new PlaceServices(context);
        services.listener = listener;
        return services;
    }

    /**
     * Transformar o place em um endereço, dos campos do place precisamos do endereço completo
     */
    private Address placeToAddress(Place place)
    {
        try {
            JSONObject addressJson = new JSONObject();
            // getAddressComponents is used without a check, so a place without components throws,
            // and the outer catch turns that into a null result.
            List<AddressComponent> components = place.getAddressComponents().asList();
            for (AddressComponent component : components) {
                // Components whose types map to no server key are skipped; when two components map
                // to the same key, the later one overwrites the earlier, so a locality followed by
                // an administrative_area_level_2 leaves the latter's name in cidade.
                String key = keyForComponent(component);
                if (key != null) {
                    if (key.equals("numero")) {
                        try {
                            String numero = component.getName();
                            // Keeps only the part before a hyphen, so a range such as 120-130
                            // becomes 120; a value that is still not an integer throws, and the
                            // number is left out.
                            if (numero.contains("-")) {
                                numero = numero.substring(0, numero.indexOf('-'));
                            }
                            addressJson.put(key, Integer.valueOf(numero));
                        }
                        catch (Exception e) {
                            // número não numérico é ignorado
                        }
                    } else if (key.equals("estado")) {
                        // The state is stored from the component's short name, unlike every other
                        // key, which uses the full name.
                        addressJson.put(key, component.getShortName());
                    } else {
                        addressJson.put(key, component.getName());
                    }
                }
            }
            // Coordinates come from LAT_LNG in placeFields; if they are missing, the exception is
            // caught below.
            addressJson.put("latitude", place.getLatLng().latitude);
            addressJson.put("longitude", place.getLatLng().longitude);
            return Address.fromPlace(addressJson);
        }catch (Exception e)
        {
            e.printStackTrace();
            // Null tells callers that the place could not be converted; they report it as No
            // address.
            return null;
        }
    }

    /**
     * Recebe o tipo de componente e retorna como identificamos no nosso servidor
     */
    private String keyForComponent(AddressComponent component)
    {
        List<String> types = component.getTypes();
        // Types are checked in the component's own order and the first recognised one decides the
        // key; locality and administrative_area_level_2 both map to cidade.
        for (int i=0; i < types.size(); i++)
        {
            if (types.get(i).equals("sublocality"))
            {
                return "bairro";
            }
            else if (types.get(i).equals("route"))
            {
                return "rua";
            }
            else if (types.get(i).equals("locality"))
            {
                return "cidade";
            }
            else if (types.get(i).equals("administrative_area_level_2"))
            {
                return "cidade";
            }
            else if (types.get(i).equals("administrative_area_level_1"))
            {
                return "estado";
            }
            else if (types.get(i).equals("street_number"))
            {
                return "numero";
            }
        }
        // No recognised type, so placeToAddress drops this component.
        return null;
    }

    /**
     * Encontra o local atual do usuário
     */
    public void findCurrentPlace()
    {
        // Without fine location permission no request is made, and the listener is asked to obtain
        // the permission instead.
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Starts another fix when none has arrived yet; this request does not wait for it, so
            // the fix only helps later text searches.
            if (location == null) locationManager.singleLocation();
            FindCurrentPlaceRequest request = FindCurrentPlaceRequest.newInstance(currentFields);
            client.findCurrentPlace(request).addOnCompleteListener(new OnCompleteListener<FindCurrentPlaceResponse>() {
                @Override
                public void onComplete(@NonNull Task<FindCurrentPlaceResponse> task) {
                    if (task.isSuccessful())
                    {
                        FindCurrentPlaceResponse response = task.getResult();
                        if (response.getPlaceLikelihoods().size() > 0)
                        {
                            // Only the first likelihood is used; an empty list is reported as a
                            // null place.
                            PlaceLikelihood placeLikelihood = response.getPlaceLikelihoods().get(0);
                            listener.didFoundCurrentPlace(new RobinPlace(placeLikelihood.getPlace()));
                        }
                        else {
                            listener.didFoundCurrentPlace(null);
                        }
                    }
                    else {
                        // The failure is reported with the exception's message, which may itself
                        // be null.
                        Exception e = (Exception) task.getException();
                        listener.didFail(e.getMessage());
                    }
                }
            });
        }
        else {
            listener.askPermission();
        }
    }

    /**
     * Encontra endereços que combinam com o texto passado
     */
    public void findPlacesWithText(String text)
    {
        // Reuses any open session, so successive queries of one search share a token until a place
        // fetch clears it.
        if (token == null)  token = AutocompleteSessionToken.newInstance();

        FindAutocompletePredictionsRequest.Builder builder = FindAutocompletePredictionsRequest.builder()
                .setQuery(text)
                .setSessionToken(token)
                .setTypeFilter(TypeFilter.GEOCODE);
        // The bias is a rectangle whose two corners are both the last known fix.
        if (location != null) {
            builder.setLocationBias(RectangularBounds.newInstance(
                    new LatLng(location.latitude, location.longitude),
                    new LatLng(location.latitude, location.longitude)));
            LogUtil.log("Place", "has location");
        }
        FindAutocompletePredictionsRequest request = builder.build();

        client.findAutocompletePredictions(request).addOnSuccessListener(new OnSuccessListener<FindAutocompletePredictionsResponse>() {
            @Override
            public void onSuccess(FindAutocompletePredictionsResponse predictionsResponse) {
                ArrayList<RobinPlace> places = new ArrayList<>();
                // Each prediction becomes a RobinPlace in the order returned; an empty response
                // yields an empty list rather than a failure.
                for (AutocompletePrediction prediction : predictionsResponse.getAutocompletePredictions())
                {
                    places.add(new RobinPlace(prediction));
                }
                listener.didFoundPlaces(places);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                listener.didFail(e.getMessage());
            }
        });
    }

    /**
     * Encontra um endereço a partir de uma query do place, como passar apenas um rua
     */
    public void findAddressWithString(String text, PlaceAddressListener addressListener)
    {
        // Runs two requests in sequence, autocomplete for the text and then a fetch of the first
        // prediction, both under the same session token and without a location bias.
        if (token == null)  token = AutocompleteSessionToken.newInstance();

        FindAutocompletePredictionsRequest.Builder builder = FindAutocompletePredictionsRequest.builder()
                .setQuery(text)
                .setSessionToken(token)
                .setTypeFilter(TypeFilter.GEOCODE);
        FindAutocompletePredictionsRequest request = builder.build();

        client.findAutocompletePredictions(request).addOnSuccessListener(new OnSuccessListener<FindAutocompletePredictionsResponse>() {
            @Override
            public void onSuccess(FindAutocompletePredictionsResponse response) {
                // With no predictions, the result reaches only the shared listener, through
                // didFail with a null message, and only when no addressListener was given.
                if (response.getAutocompletePredictions().size() > 0) {
                    AutocompletePrediction prediction = response.getAutocompletePredictions().get(0);
                    RobinPlace place = new RobinPlace(prediction);

                    FetchPlaceRequest fetchRequest = FetchPlaceRequest.builder(place.id, placeFields).setSessionToken(token).build();
                    client.fetchPlace(fetchRequest).addOnSuccessListener(new OnSuccessListener<FetchPlaceResponse>() {
                        @Override
                        public void onSuccess(FetchPlaceResponse fetchResponse) {
                            // The session ends once the fetch completes, on success here and on
                            // failure below.
                            refreshAutoToken();
                            Address address = placeToAddress(fetchResponse.getPlace());
                            // A place that cannot be converted is reported to the shared listener
                            // even when an addressListener was passed.
                            if (address == null) {
                                listener.didFail("No address");
                            } else {
                                // Success goes to addressListener when one was passed, otherwise
                                // to the shared listener's didFoundAddress.
                                if (addressListener == null) {
                                    listener.didFoundAddress(address);
                                }
                                else {
                                    addressListener.didFoundAddress(address);
                                }

                            }
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            refreshAutoToken();
                            // When an addressListener was given, request failures are reported to
                            // no one.
                            if (addressListener == null) {
                                listener.didFail(e.getMessage());
                            }
                        }
                    });
                } else {
                    if (addressListener == null) {
                        listener.didFail(null);
                    }
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                if (addressListener == null) {
                    listener.didFail(e.getMessage());
                }
            }
        });
    }

    /**
     * Encontra um endereço atravez da google place API
     */
    public void findAddressWithPlace(String placeId)
    {
        // Fetches the place for an id taken from a prediction, under the current session token,
        // and reports it through didFoundAddressWithPlace rather than didFoundAddress.
        FetchPlaceRequest request = FetchPlaceRequest.builder(placeId, placeFields).setSessionToken(token).build();
        client.fetchPlace(request).addOnSuccessListener(new OnSuccessListener<FetchPlaceResponse>() {
            @Override
            public void onSuccess(FetchPlaceResponse fetchPlaceResponse) {
                refreshAutoToken();
                Address address = placeToAddress(fetchPlaceResponse.getPlace());
                if (address == null)
                {
                    listener.didFail("No address");
                }
                else {
                    listener.didFoundAddressWithPlace(address);
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                refreshAutoToken();
                listener.didFail(e.getMessage());
            }
        });
    }

    /**
     * Renova o token de serviço do autocomplete
     */
    public void refreshAutoToken() {

        // The next autocomplete call sees null and starts a new session.
        token = null;
    }

    @Override
    public void didFoundLocation(LatLng location) {
        // Kept for the location bias in findPlacesWithText; each new fix replaces the previous
        // one.
        this.location = location;
    }

    /**
     * Left empty: after a failed fix the last location, or null, stays in place.
     */
    @Override
    public void didFailFoundingLocation(String error) {

    }

    /**
     * Permission requests from the location manager are not forwarded; findCurrentPlace checks the
     * permission on its own.
     */
    @Override
    public void needPermission(String[] permissions) {

    }

    /**
     * Callbacks for the search flow; didFail receives an exception message, the text No address,
     * or null.
     */
    public interface PlaceServicesListener {
        void askPermission();
        void didFoundCurrentPlace(RobinPlace place);
        void didFoundPlaces(ArrayList<RobinPlace> places);
        void didFoundAddress(Address address);
        void didFoundAddressWithPlace(Address address);
        void didFail(String error);
    }

    /**
     * Optional per-call receiver for the success result of findAddressWithString.
     */
    public interface PlaceAddressListener {
        void didFoundAddress(Address address);
    }
}
