package none.countriesbeenapi;

import com.google.api.client.googleapis.services.json.CommonGoogleJsonClientRequestInitializer;

/**
 * Request initializer of this service, taken by Countriesbeenapi.Builder.setCountriesbeenapiRequestInitializer.
 */
public class CountriesbeenapiRequestInitializer extends CommonGoogleJsonClientRequestInitializer {
}
