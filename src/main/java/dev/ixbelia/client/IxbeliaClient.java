package dev.ixbelia.client;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import dev.ixbelia.VersionInfo;
import dev.ixbelia.api.data.Dataset;
import dev.ixbelia.api.data.IxbeliaError;
import dev.ixbelia.api.exception.IxbeliaClientException;
import dev.ixbelia.api.exception.IxbeliaServerException;
import dev.ixbelia.utils.FormatUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.crypto.Mac;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static java.lang.Math.min;
import static java.lang.Math.pow;

public class IxbeliaClient {

	private static final String REQUESTS_API_VERSION = "3";
	private static final Logger LOG = LoggerFactory.getLogger(IxbeliaClient.class);
	private static final long WAIT_DURATION_IN_MILLIS = 20000L;
	private static final int MAX_RETRIES = 4;

	public static final String SX_ORGANIZATION = "SX-Account"; //still using old name (account vs organization)
	public static final String SX_USER = "SX-User";
	public static final String SX_TIMESTAMP = "SX-Timestamp";
	public static final String SX_NONCE = "SX-Nonce";
	public static final String SX_SIGNATURE = "SX-Signature";
	public static final String SX_IXBELIA_NOTICE = "SX-Ixbelia-Notice";
	public static final String SX_IXBELIA_SDK = "SX-Ixbelia-SDK";
	public static final String SX_IXBELIA_SDK_VERSION = "SX-Ixbelia-SDK-Version";

	public static final String IXBELIA_URL = "IXBELIA_URL";
	public static final String IXBELIA_ORGANIZATION_DEPRECATED = "IXBELIA_ACCOUNT";
	public static final String IXBELIA_ORGANIZATION = "IXBELIA_ORGANIZATION";
	public static final String IXBELIA_USER_ID = "IXBELIA_USER_ID";
	public static final String IXBELIA_API_KEY = "IXBELIA_API_KEY";
	public static final String IXBELIA_DEFAULT_URL = "https://api.ixbelia.dev";

	private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
	private static final ObjectMapper objectMapper = new ObjectMapper().registerModule(new JavaTimeModule());

	private String url;
	private String organization;
	private String userId;
	private String apiKey;
	private OkHttpClient client;

	/**
	 * The long read timeout leaves room for getDataset's server-side wait of up to 20 seconds.
	 */
	public IxbeliaClient(String url, String organization, String userId, String apiKey) {
		this.client = new OkHttpClient.Builder()
				.readTimeout(60, TimeUnit.SECONDS) // Longer period as the get request with waitUntil may block.
				.build();
		this.url = url;
		this.organization = organization;
		this.userId = userId;
		this.apiKey = apiKey;
	}

	public IxbeliaClient setUrl(String url) {
		this.url = url;
		return this;
	}

	public IxbeliaClient setOrganization(String organization) {
		this.organization = organization;
		return this;
	}

	public IxbeliaClient setUserId(String userId) {
		this.userId = userId;
		return this;
	}

	public IxbeliaClient setApiKey(String apiKey) {
		this.apiKey = apiKey;
		return this;
	}

	/**
	 * Replaces the client built in the constructor, including its 60 second read timeout.
	 */
	public IxbeliaClient setHttpClient(OkHttpClient client) {
		this.client = client;
		return this;
	}

	/**
	 * Generates test data of the requested type and attaches them to the dataset.
	 *
	 * @param requestedDataset Incomplete dataset which specifies what data to generate.
	 * @return Dataset incl. the generated test data.
	 */
	public Dataset requestDataset(Dataset requestedDataset) {
		// Must run first: it fills in the default url and fails fast before any request is built
		// when credentials are missing.
		validateSettings();
		String requestBodyString;
		try {
			requestBodyString = objectMapper.writeValueAsString(requestedDataset);
		} catch (JsonProcessingException e) {
			throw new IxbeliaClientException("Failed to serialize the requested dataset", e);
		}

		RequestBody body = RequestBody.create(requestBodyString, JSON);
		Request.Builder httpRequestBuilder = new Request.Builder()
				.url(FormatUtils.mFormat("{}/{}/requests", url, REQUESTS_API_VERSION))
				.header(SX_ORGANIZATION, organization)
				.header(SX_USER, userId)
				.header(SX_IXBELIA_SDK, "java")
				.header(SX_IXBELIA_SDK_VERSION, VersionInfo.fullVersion)
				.post(body);
		// Signing happens before build() because it adds headers to the builder.
		sign(httpRequestBuilder);
		Request httpRequest = httpRequestBuilder.build();
		return fetchDatasetWithRetries(httpRequest);
	}

	/**
	 * Gets dataset with given id. Waits until it is finished, failed or waitUntil timestamp is reached.
	 *
	 * @param datasetId The id of dataset.
	 * @param waitUntil Until when to wait for the dataset to finish/fail. If this timestamp is less than current moment then returns immediately.
	 * @return The dataset (maybe finished, failed, or not yet finished in case of timeout).
	 */
	public Dataset getDataset(String datasetId, long waitUntil) {
		validateSettings();
		Dataset refreshedDataset;
		// Runs at least once, so a waitUntil already in the past still fetches the dataset one
		// time.
		do {
			Request.Builder httpRequestBuilder = new Request.Builder()
					.url(FormatUtils.mFormat("{}/{}/requests/{}?waitUntil={}",
							url,
							REQUESTS_API_VERSION,
							datasetId,
							Math.min(System.currentTimeMillis() + WAIT_DURATION_IN_MILLIS, waitUntil)))
					.header(SX_ORGANIZATION, organization)
					.header(SX_USER, userId)
					.header(SX_IXBELIA_SDK, "java")
					.header(SX_IXBELIA_SDK_VERSION, VersionInfo.fullVersion);
			// Every round is signed afresh, giving each request its own timestamp and nonce.
			sign(httpRequestBuilder);
			Request httpRequest = httpRequestBuilder.build();
			refreshedDataset = fetchDatasetWithRetries(httpRequest);
			// Only a final status ends the loop early; otherwise the same dataset is polled again
			// until waitUntil has passed.
			if (refreshedDataset.getStatus().isFinal()) {
				return refreshedDataset;
			}
		} while (waitUntil > System.currentTimeMillis());
		return refreshedDataset;
	}

	/**
	 * We have a fixed number of retries with a falling back (and with max duration).
	 *
	 * @param httpRequest Request that is sent.
	 * @return The received dataset (will throw exception if not possible to get it)
	 */
	private Dataset fetchDatasetWithRetries(Request httpRequest) {
		// Counts the attempt in progress, so with MAX_RETRIES at 4 there are at most four calls in
		// all and three sleeps between them.
		int attempts = 1;
		while (true) {
			try (Response response = client.newCall(httpRequest).execute()) {
				logIxbeliaNotice(response.headers());

				// In case of 5xx do a retry
				if (response.code() >= 500) {
					throw new IOException(FormatUtils.mFormat("Received server error {} from Ixbelia: {}", response.code(), response.message()));
				}

				// Try to deserialize json string (either dataset or error)
				String responseBody = response.body().string();

				// 3xx and 4xx are not retried: the body is read as a IxbeliaError, and if it isn't
				// one the raw body is reported instead.
				if(response.code() >= 300) {
					try {
						IxbeliaError error = objectMapper.readValue(responseBody, IxbeliaError.class);
						throw new IxbeliaServerException(error.getMessage(), error.getHttpCode());
					} catch (JsonProcessingException e2) {
						throw new IxbeliaClientException(FormatUtils.mFormat( "Unexpected error occured: {}", responseBody));
					}
				}

				try {
					return objectMapper.readValue(responseBody, Dataset.class);
				} catch (JsonProcessingException e) {
					// A 2xx body that is not a Dataset may still be an error object, so that shape
					// is tried before giving up.
					try {
						IxbeliaError error = objectMapper.readValue(responseBody, IxbeliaError.class);
						throw new IxbeliaServerException(error.getMessage(), error.getHttpCode());
					} catch (JsonProcessingException e2) {
						throw new IxbeliaClientException(FormatUtils.mFormat( "Failed to deserialize the response body from Ixbelia: {}", responseBody), e);
					}
				}
			} catch (IOException e) {
				attempts++;
				if (attempts > MAX_RETRIES) {
					throw new RuntimeException("Failed to get response from Ixbelia", e);
				}
				try {
					// The wait grows as 2^attempts seconds: 4s, 8s, then 16s before the last try;
					// the 60s cap is never reached while MAX_RETRIES stays at 4.
					Thread.sleep((long) (min(pow(2.0, attempts), 60.0) * 1000)); // Cap is to have a maximum retry period of 1 min
				} catch (InterruptedException ie) {
					// Restores the interrupt flag so callers further up can still see the thread
					// was interrupted.
					Thread.currentThread().interrupt();
					throw new RuntimeException("Thread was interrupted while waiting for retry", ie);
				}
			}
		}
	}

	private void logIxbeliaNotice(Headers headers) {
		String notice = headers.get(SX_IXBELIA_NOTICE);
		if (notice != null && !notice.isEmpty()) {
			LOG.warn("Ixbelia API notice: {}", notice);
		}
	}

	/**
	 * Signs "seconds|nonce" with an HMAC keyed by apiKey and adds the three SX headers; it must
	 * run after the url is set on the builder.
	 */
	private void sign(Request.Builder requestBuilder) {
		assert requestBuilder.getUrl$okhttp() != null;
		// Seconds since the epoch, not millis: 1700000000123 ms becomes "1700000000".
		String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
		String nonce = UUID.randomUUID().toString();
		String toSign = timestamp + "|" + nonce;
		Mac mac = HmacHelper.macFactory(apiKey);
		String signature = HmacHelper.bytesToHex(mac.doFinal(toSign.getBytes(StandardCharsets.UTF_8)));

		requestBuilder.addHeader(SX_TIMESTAMP, timestamp);
		requestBuilder.addHeader(SX_NONCE, nonce);
		requestBuilder.addHeader(SX_SIGNATURE, signature);
	}

	/**
	 * A null url falls back to the default; missing organization, userId or apiKey are collected
	 * so one exception lists all of them.
	 */
	private void validateSettings() {
		List<ParameterInfo> missingParams = new ArrayList<>();

		if(url == null) {
			url = IXBELIA_DEFAULT_URL;
			LOG.info("Using default IXBELIA_URL: {}.", url);
		} else if(url.contains("://gen.")) {
			LOG.warn("Url {} starts with 'gen'. Are you sure you are not using url for generators? Client url typically starts with 'api'.", url);
		}
		if(organization == null) {
			missingParams.add(new ParameterInfo("account", IXBELIA_ORGANIZATION, "setOrganization"));
		}
		if(userId == null) {
			missingParams.add(new ParameterInfo("userId", IXBELIA_USER_ID, "setUserId"));
		}
		if(apiKey == null) {
			missingParams.add(new ParameterInfo("apiKey", IXBELIA_API_KEY, "setApiKey"));
		}
		if(!missingParams.isEmpty()) {
			String missingParamNames = missingParams.stream().map(p -> "'" + p.parameterName + "'").collect(Collectors.joining(", "));
			String missingEnvVars = missingParams.stream().map(p -> p.envVarName).collect(Collectors.joining(", "));
			// Only the first missing parameter's setter is shown as the example.
			throw new IxbeliaClientException(FormatUtils.mFormat("Following parameters are not set: {}. Please set them using env variables ({}) or with setters Ixbelia.config().{}(...) or ixbeliaInstance.{}(...)", missingParamNames, missingEnvVars, missingParams.get(0).setterName, missingParams.get(0).setterName));
		}
	}

	private static class ParameterInfo {

		public final String parameterName;
		public final String envVarName;
		public final String setterName;

		public ParameterInfo(String parameterName, String envVarName, String setterName) {
			this.parameterName = parameterName;
			this.envVarName = envVarName;
			this.setterName = setterName;
		}
	}
}
