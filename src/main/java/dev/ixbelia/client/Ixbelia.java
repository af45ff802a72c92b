package dev.ixbelia.client;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import dev.ixbelia.api.data.Configuration;
import dev.ixbelia.api.data.Dataset;
import dev.ixbelia.utils.FormatUtils;

import java.util.List;

import okhttp3.OkHttpClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ixbelia API establishes connections with Ixbelia server and provides methods to interact with it.
 */
public class Ixbelia {

    private static final Logger LOG = LoggerFactory.getLogger(Ixbelia.class);

    /**
     * Created once from the environment when the class loads, and shared by every builder and
     * helper.
     */
    protected static final IxbeliaClient instance;

    /**
     * JavaTimeModule is registered so java.time values convert instead of failing in Jackson.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper().registerModule(new JavaTimeModule());

    static {
        // Any of these variables may be null here; they are passed to the client as they are.
        String url = System.getenv(IxbeliaClient.IXBELIA_URL);

        String organization = System.getenv(IxbeliaClient.IXBELIA_ORGANIZATION);
        String organizationDeprecated = System.getenv(IxbeliaClient.IXBELIA_ORGANIZATION_DEPRECATED);
        // The deprecated variable only warns while IXBELIA_ORGANIZATION is set. It is used only
        // when the new variable is missing.
        if (organizationDeprecated != null) {
            LOG.warn(FormatUtils.mFormat("Warning, using deprecated env variable '{}'. Please use '{}' instead.", IxbeliaClient.IXBELIA_ORGANIZATION_DEPRECATED, IxbeliaClient.IXBELIA_ORGANIZATION));
            if (organization == null) {
                organization = organizationDeprecated;
            }
        }

        String userId = System.getenv(IxbeliaClient.IXBELIA_USER_ID);
        String apiKey = System.getenv(IxbeliaClient.IXBELIA_API_KEY);
        instance = new IxbeliaClient(url, organization, userId, apiKey);
    }

    /**
     * Create a new dataset.
     */
    public static EnvironmentSetter newDataset() {
        return new EnvironmentSetter();
    }

    public static IxbeliaConfig config() {
        return new IxbeliaConfig(instance);
    }

    /**
     * Refresh a dataset by fetching the latest data from Ixbelia.
     * @param dataset the dataset to refresh
     * @param wait wait value passed on to the client when fetching the dataset
     */
    public static void refreshDataset(Dataset dataset, long wait) {
        // The dataset needs an id. Its fields are updated in place, so existing references see the
        // fresh data.
        Dataset freshDataset = Ixbelia.instance.getDataset(dataset.getId(), wait);
        dataset.updateFrom(freshDataset);
    }

    /**
     * Package-private hook to swap the HTTP client on the shared instance, which affects all
     * callers.
     */
    static void setHttpClient(OkHttpClient httpClient) {
        Ixbelia.instance.setHttpClient(httpClient);
    }

    public static class Utils {

        /**
         * Convert an object to a configuration.
         */
        public static Configuration mapObjectToConfiguration(Object output) {
            return objectMapper.convertValue(output, Configuration.class);
        }

        /**
         * Convert a configuration to an object of the given class.
         */
        public static <T> T mapConfigurationToObject(Configuration output, Class<T> clazz) {
            return objectMapper.convertValue(output, clazz);
        }

        /**
         * Convert output to a list of the given element class.
         */
        public static <T> List<T> mapObjectToList(Object output, Class<T> elementClass) {
            // An explicit collection type is needed because of erasure. Otherwise elements become
            // maps instead of elementClass.
            CollectionType listType = objectMapper.getTypeFactory().constructCollectionType(List.class, elementClass);
            return objectMapper.convertValue(output, listType);
        }

        /**
         * Convert output list of lists to object.
         */
        public static <T> List<List<T>> mapObjectToListOfLists(Object output, Class<T> elementClass) {
            // The inner list type is built first and then nested, so each element converts to
            // elementClass.
            CollectionType innerListType = objectMapper.getTypeFactory().constructCollectionType(List.class, elementClass);
            CollectionType outerListType = objectMapper.getTypeFactory().constructCollectionType(List.class, innerListType);
            return objectMapper.convertValue(output, outerListType);
        }
    }
}
